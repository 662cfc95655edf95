/*
 * Shows a progress panel with a title, a percent label, a bar and a "current/max" count, all taken
 * from progress_layout. The constructors look up the views once, and the update methods reuse
 * them. Only the four-argument constructor sets the total, so it must be used for counts to read
 * correctly.
 */
package io.cyriren.pa.castledefenseapp;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

public class GameProgressDialog extends Dialog {

    Context mcontext;
    ConstraintLayout back;
    TextView txt_title;
    TextView txt_percent;
    TextView txt_max;
    ProgressBar progress;
    /**
     * Set only by the four-argument constructor; with the one-argument constructor it stays 0, so
     * UpdateDialog renders counts such as "3/0".
     */
    private int _max=0;


    public GameProgressDialog(Context context) {
        super(context);
        setContentView(R.layout.progress_layout);

        mcontext=context;

        back=findViewById(R.id.rl_custom_layout);
        txt_title=findViewById(R.id.txt_title);
        txt_percent=findViewById(R.id.txt_percent);
        txt_max=findViewById(R.id.txt_filenum);
        progress=findViewById(R.id.progress2);
    }
    public GameProgressDialog(Context context,int percent,int max,String title) {
        super(context);
        setContentView(R.layout.progress_layout);

        mcontext=context;

        back=findViewById(R.id.rl_custom_layout);
        txt_title=findViewById(R.id.txt_title);
        txt_percent=findViewById(R.id.txt_percent);
        txt_max=findViewById(R.id.txt_filenum);
        progress=findViewById(R.id.progress2);
        _max=max;

        txt_title.setText(title);
        txt_percent.setText(percent+"%");
        txt_max.setText("0/"+_max);

        // The bar's range is fixed at 0–100, so a percent maps straight onto it: 45 fills 45% of
        // the bar.
        progress.setMax(100);
        progress.setProgress(0);
    }
    public void UpdateDialog(String title,int percent,int current)
    {
        txt_title.setText(title);
        // Text and bar change together, so the label and the fill always match after this call.
        progress.setProgress(percent);
        txt_percent.setText(percent+"%");
        txt_max.setText(current+"/"+_max);

    }
    /**
     * Leaves the title and count untouched, for callers that only advance the percent within the
     * same item.
     */
    public void UpdatePercent(int percent)
    {
        progress.setProgress(percent);
        txt_percent.setText(percent+"%");
    }
    public void CloseDialog()
    {
        this.dismiss();
    }
}
