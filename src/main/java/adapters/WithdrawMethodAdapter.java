/*
 * Adapter for an AdapterView that shows WithdrawMethod entries, each row holding the method name
 * and an account. Rows are recycled through convertView, with a holder kept in the view's tag.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.zenteno.com.chatmurcianys.R;
import app.zenteno.com.chatmurcianys.classes.WithdrawMethod;

import java.util.List;

public class WithdrawMethodAdapter extends BaseAdapter {

    private Context context;
    private List methods;

    public WithdrawMethodAdapter(Context context, List methods){
        this.context = context;
        this.methods = methods;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MethodViewHolder mvh;

        // Inflates only when no recycled view is offered; storing the holder in the tag lets later
        // calls skip findViewById.
        if(convertView == null){

            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.list_wd_method, parent, false);

            mvh = new MethodViewHolder(convertView);

            convertView.setTag(mvh);

        }else {
            mvh = (MethodViewHolder) convertView.getTag();
        }

        WithdrawMethod item = (WithdrawMethod) methods.get(position);

        // Email is preferred; the phone is shown only when the email is null, so an empty email
        // string still wins.
        mvh.accountText.setText(item.getEmail() != null ? item.getEmail() : item.getPhone());
        mvh.methodText.setText(item.getMethod());

        return convertView;
    }

    @Override
    public int getCount() {
        return methods.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position as an Integer rather than the WithdrawMethod, so callers must index
        // the list themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private static class MethodViewHolder{

        private final TextView methodText;
        private final TextView accountText;

        public MethodViewHolder(View itemView){
            methodText = itemView.findViewById(R.id.listWdm_tvMethod);
            accountText = itemView.findViewById(R.id.listWdm_tvAccount);
        }
    }
}
