/*
 * Shows terms-of-use entries from a string-array resource in a list. When the user agrees, it
 * stores "displayTermsOfConditions" as false in the "milab" preferences, opens ASplashActivity and
 * finishes. Each entry is split on '#' into a title and optional details. Agreement can come from
 * a touch listener on the agree view or from the public onClick method, which run the same steps.
 */
package fourier.milab;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class TermsOfUseActivity extends Activity {

    String[] mDataSource;
    TermsOfUseListAdapter mAdapter;
    ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_use);
        // The adapter reads this array directly, so it is loaded before the adapter is attached.
        mDataSource = getResources().getStringArray(R.array.terms_of_use_content);
        mListView = (ListView)findViewById(R.id.listViewTermsOfUse);
        mAdapter = new TermsOfUseListAdapter();
        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        View agreeView = findViewById(R.id.textView_Agree);
        // Any touch event, including the first press, counts as agreement; returning false leaves
        // the event unconsumed.
        agreeView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                SharedPreferences prefs = getSharedPreferences("milab", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Written to the same "milab" preferences file that PreferenceUtil uses.
                editor.putBoolean("displayTermsOfConditions", false).apply();
                editor.commit();
                startActivity(new Intent(TermsOfUseActivity.this, ASplashActivity.class));
                finish();
                return false;

            }
        });
    }


    /**
     * Repeats the touch listener's steps; taking a View lets it serve as a click handler.
     */
    public void onClick(View view) {
        SharedPreferences prefs = getSharedPreferences("milab", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("displayTermsOfConditions", false).apply();
        editor.commit();
        startActivity(new Intent(TermsOfUseActivity.this, ASplashActivity.class));
        finish();
    }

    class TermsOfUseListAdapter extends BaseAdapter{

        /**************** adapter functions ***********************/
        @Override
        public int getCount() {
            // With no array loaded, the list shows no rows.
            return (mDataSource != null) ? mDataSource.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return mDataSource[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row and inflates a new one only when none is passed in.
            if(convertView == null) {
                try{
                    convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_terms_of_use_row,null);
                } catch (Exception e){}
            }

            TextView title = (TextView)convertView.findViewById(R.id.title);
            TextView details = (TextView)convertView.findViewById(R.id.details);
            String data = mDataSource[position];
            // entries are "title#details"; without a separator the whole entry is the title
            String[] splitData = data.split("#");
            // "a#b#c" shows title "a" and details "b", dropping "c"; "a#" splits to one part
            // because trailing empty strings are removed, so the whole "a#" becomes the title with
            // details hidden; "#b" gives an empty title and details "b".
            if(splitData != null && splitData.length > 1){
                details.setVisibility(View.VISIBLE);
                title.setText(splitData[0]);
                details.setText(splitData[1]);
            } else {
                title.setText(data);
                details.setVisibility(View.GONE);
            }

            return convertView;
        }

        class ViewHolder {
            View contentView;
        }
    }
}
