package br.com.obnelia.ps.library.config.vo;

/**
 * One step of the checkout form, as read with Gson from the checkout's JSON configuration
 * ({@code label}, {@code type}, {@code min}, {@code max}, {@code info}). A step without
 * {@code min} or {@code max} gets 0 for it.
 */
public class StepVO {

    private String label;

    private StepType type;

    private int min;

    private int max;

    private StepInfo info;

    /**
     * @return which piece of data the step collects.
     */
    public StepInfo getInfo() {
        return info;
    }

    /**
     * @return the text shown above the step's input.
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return the longest accepted input, in characters.
     */
    public int getMax() {
        return max;
    }

    /**
     * @return the shortest accepted input, in characters; 0 or less means no minimum.
     */
    public int getMin() {
        return min;
    }

    /**
     * @return the kind of input (keyboard and allowed characters).
     */
    public StepType getType() {
        return type;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("StepVO{");
        sb.append("label='").append(label).append('\'');
        sb.append(", type=").append(type);
        sb.append(", min=").append(min);
        sb.append(", max=").append(max);
        sb.append(", info=").append(info);
        sb.append('}');
        return sb.toString();
    }
}
