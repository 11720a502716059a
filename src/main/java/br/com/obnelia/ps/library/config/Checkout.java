package br.com.obnelia.ps.library.config;

import android.util.Log;

import br.com.obnelia.ps.library.PagSeguroRequest;
import br.com.obnelia.ps.library.api.vo.DFSessionVO;
import br.com.obnelia.ps.library.config.vo.StepInfo;
import br.com.obnelia.ps.library.config.vo.StepVO;
import br.com.obnelia.ps.library.controller.BusinessContext.BusinessContextListener;
import br.com.obnelia.ps.library.util.StringUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The checkout processor.
 */
public class Checkout implements BusinessContextListener, Serializable {
	
	private static final transient String DEFAULT_FIELDS = 
			"["
			+ "{\n"
			+ "\t\"label\": \"E-mail\",\n"
			+ "\t\"display\": \"ifNotInformed\",\n"
			+ "\t\"type\" : \"EMAIL\",\n"
			+ "\t\"min\": 6,\n"
			+ "\t\"max\": 80,\n"
			+ "\t\"info\" : \"EMAIL\"\n"
			+ "},\n"
			+ "{\n"
			+ "\t\"label\": \"CPF\",\n"
			+ "\t\"display\": \"ifNotInformed\",\n"
			+ "\t\"type\" : \"NUMERIC\",\n"
			+ "\t\"min\": 11,\n"
			+ "\t\"max\": 11,\n"
			+ "\t\"info\" : \"CPF\"\n"
			+ "},\n"
			+ "{\n"
			+ "\t\"label\": \"Telefone Celular\",\n"
			+ "\t\"display\": \"ifNotInformed\",\n"
			+ "\t\"type\" : \"NUMERIC\",\n"
			+ "\t\"min\": 10,\n"
			+ "\t\"max\": 11,\n"
			+ "\t\"info\" : \"PHONENUMBER\"\n"
			+ "},\n"
			+ "{\n"
			+ "\t\"label\": \"N\u00famero do cart\u00e3o\",\n"
			+ "\t\"type\" : \"NUMERIC\",\n"
			+ "\t\"min\": 13,\n"
			+ "\t\"max\": 19,\n"
			+ "\t\"info\" : \"CARD\"\n"
			+ "},\n"
			+ "{\n"
			+ "\t\"label\": \"Data de expira\u00e7\u00e3o\",\n"
			+ "\t\"type\" : \"EXPIRATION\",\n"
			+ "\t\"info\" : \"EXPIRATION\"\n"
			+ "},\n"
			+ "{\n"
			+ "\t\"label\": \"Nome como aparece no cart\u00e3o\",\n"
			+ "\t\"type\" : \"ALPHA\",\n"
			+ "\t\"min\": 3,\n"
			+ "\t\"max\": 26,\n"
			+ "\t\"info\" : \"NAME\"\n"
			+ "},\n"
			+ "{\n"
			+ "\t\"label\": \"C\u00f3digo de seguran\u00e7a\",\n"
			+ "\t\"type\" : \"NUMERIC\",\n"
			+ "\t\"min\": 3,\n"
			+ "\t\"max\": 4,\n"
			+ "\t\"info\" : \"CVV\"\n"
			+ "}"
			+ "]"
	;

    private transient List<StepVO> steps;

    /**
     * Define step id
     */
    private int step;

    /**
     * Constructor of <code>Checkout</code>.
     */
    public Checkout() {
    	this(DEFAULT_FIELDS);
    }

    /**
     * Construtor da classe <code>Checkout</code>.
     * @param json com a configuração.  
     */
    public Checkout(String json) {
        steps = new ArrayList<StepVO>();
    	this.steps = new Gson().fromJson(json, new TypeToken<ArrayList<StepVO>>(){}.getType());
    }
    
    /**
     * Filter steps.
     *
     * @param request payment request, {@link PagSeguroRequest}.
     */
    public void filterSteps(PagSeguroRequest request) {
        List<StepVO> filteredSteps = new ArrayList<StepVO>();
        for (StepVO stepVO : steps) {

            if(request != null && stepVO != null && stepVO.getInfo() == StepInfo.EMAIL && StringUtils.isNotBlank(request.getBuyerEmail())){
                // nao exibir
            }else if(request != null && stepVO != null && stepVO.getInfo() == StepInfo.PHONENUMBER && StringUtils.isNotBlank(request.getBuyerCellphoneNumber())){
                // nao exibir
            }else if(request != null && stepVO != null && stepVO.getInfo() == StepInfo.CPF && StringUtils.isNotBlank(request.getBuyerCPF())){
                // nao exibir
            }else if(request != null && stepVO != null && stepVO.getInfo() == StepInfo.ADDRESS && StringUtils.isNotBlank(request.getBuyerAddress())){
                // nao exibir
            }else {
                filteredSteps.add(stepVO);
            }
        }

        this.steps = filteredSteps;
    }
    
    /**
     * Recuperar a etapa atual.
     * @return etapa atual.
     */
    public StepVO getCurrentStep() {
        return steps.get(this.step);
    }

	/**
	 * Returns the current step ID.
	 *
	 * @return step ID.
     */
	public int getStep() {
		return step;
	}

    /**
     * Recuperar a etapa pelo tipo de informacao.
     * @return etapa encontrada ou null.
     */
    public StepVO getStepByInfo(StepInfo stepInfo) {
    	StepVO retorno = null;
        for (StepVO vo : steps) {
        	if (vo.getInfo() == stepInfo) {
        		retorno = vo;
        		break;
        	}
        }
        return retorno;
    }

    
    /**
	 * Returns the list of steps.
	 *
	 * @return list of steps, {@link java.util.List}.
     */
	public List<StepVO> getSteps() {
		return steps;
	}

	/**
     * Define se tem uma tela depois da tela atual.
     * @return true caso haja passos, false caso nao.
     */
    public boolean hasNextStep() {
        Log.d("CHECKOUT", "hasNextStep() current: " + step + " steps: " + steps.size());
        return this.step + 1 < steps.size();
    }

    /**
     * Define se tem uma tela antes da tela atual.
     * @return true caso haja passos, false caso nao.
     */
    public boolean hasPreviousStep() {
        Log.d("CHECKOUT", "hasPreviousStep() current: " + step + " steps: " + steps.size());
        return this.step > 0;
    }

    /**
     * Avanca para a proxima etapa do checkout.
     */
    public void next() {
        if (hasNextStep()) {
            this.step++;

        }
        Log.d("CHECKOUT", "next() current:" + this.step);
    }

	/* (non-Javadoc)
	 * @see br.com.obnelia.ps.library.controller.BusinessContext.BusinessContextListener#onStartDFSessionToken(br.com.obnelia.ps.library.api.vo.DFSessionVO)
	 */
	@Override
	public void onStartDFSessionToken(DFSessionVO dfSessionVO) {
        if(dfSessionVO != null && !dfSessionVO.isRequiredCVV()) {
            List<StepVO> phasedSteps = new ArrayList<StepVO>();
            for (StepVO stepVO : steps) {
                if(stepVO == null || stepVO.getInfo() != StepInfo.CVV){
                    phasedSteps.add(stepVO);
                }
            }
            
            this.steps = phasedSteps;
        }

	}

    /**
     * Volta para a etapa anterior do checkout.
     */
    public void previous() {
        if (hasPreviousStep()) {
            this.step--;
        }
    }
    
    /**
	 * Allows to establish a current state.
	 * 
	 * @param step
	 *            state step to be checked.
	 */
	public void setStep(int step) {
		this.step = step;
	}
	
    /**
     * Defines the list of steps.
     * @param steps list of steps.
     */
    public void setSteps(List<StepVO> steps) {
        this.steps = steps;
    }


    /**
     * Zerar a etapa atual do checkout.
     */
    public void start() {
        this.step = 0;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("CheckoutConfig{");
        sb.append("steps=").append(steps);
        sb.append('}');
        return sb.toString();
    }
}
