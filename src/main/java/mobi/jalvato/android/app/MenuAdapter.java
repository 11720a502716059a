/*
 * Feeds the main menu list with one row per page, taking the row count from the manager's slot
 * value. Each row is a text view with the page icon at its start and the page title, text-styled
 * from the manager's ad unit. Rows carry no item object, and each row's id is its position.
 */
package mobi.jalvato.android.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import mobi.jalvato.android.core.AppPage;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.core.UniversoManager;
import mobi.jalvato.android.u1096212.R;

class MenuAdapter extends BaseAdapter
{   final UMainActivity activity;
    
    MenuAdapter(UMainActivity main)
    {   super();
        activity = main;
    }

    @Override
    public int getCount()
    {   return UniversoManager.peekInstance().getSlot();
    }

    @Override
    public Object getItem(int position)
    {   return null;
    }

    @Override
    public long getItemId(int position)
    {   return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {   UniversoManager mgr = UniversoManager.peekInstance();
        final TextView text;
        
        if (convertView != null)
        {   text = (TextView) convertView;
        }        
        else
        {   text = new TextView(activity, null, R.attr.uniMMItem);
        }

        AppPage p = mgr.getPage(position);
        
        // The icon is sized by the mm_icon_size dimension and set as the only compound drawable,
        // replacing whatever a recycled row held.
        text.setCompoundDrawables(p.getIcon(activity.getResources(), activity.getResources().getDimensionPixelSize(R.dimen.mm_icon_size)), null, null, null);
        text.setText(p.getTitle());
        UCell.applyTextStyle(text, mgr.getAdUnit(), 1, 0);
        
        return text;
    }
}
