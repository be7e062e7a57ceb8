/*
 * Lets the user pick an integer from startNumber to maxNumber in a horizontally scrolling row of
 * toggle-style radio buttons. Each button's view id equals its number, so the group's checked id
 * is the selected value; getNumber and setNumber rely on that. A check change is passed to every
 * registered NSListener. setNumber also scrolls so that higher numbers come into view.
 */
package pl.Bo5.component;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

import pl.Bo5.R;

public class NumberSlider extends HorizontalScrollView {

    private Context context;

    private int startNumber = 0;

    /**
     * Inclusive upper bound; the default of 20 gives 21 buttons, 0 through 20.
     */
    private int maxNumber = 20;
    private final int buttonSize = 60;
    private final int textSize = 20;

    /**
     * Numbers up to this one are visible without scrolling; setNumber scrolls only for higher
     * values.
     */
    private final int lastVisibleNumber = 11;

    private float density;

    private RadioGroup rg;

    private List<NSListener> listeners = new ArrayList<NumberSlider.NSListener>();

    public NumberSlider(Context ctx) {
        super(ctx);
        context = ctx;
        fill();
    }

    public NumberSlider(Context ctx, int max) {
        super(ctx);
        maxNumber = max;
        context = ctx;
        fill();
    }

    public NumberSlider(Context ctx, AttributeSet attrs) {
        super(ctx);
        context = ctx;
        fill();
    }

    /**
     * Returns the checked button's id, which is its number, or -1 from RadioGroup when nothing is
     * checked.
     */
    public int getNumber() {
        return rg.getCheckedRadioButtonId();
    }

    public void setNumber(int newNumber) {
        rg.check(newNumber);
        if(newNumber > lastVisibleNumber) {
            // Each button takes buttonSize plus 6 dp of side margins (3 + 3). For example,
            // newNumber 15 on density 2 scrolls (15 - 11) * 66 * 2 = 528 px.
            scrollTo((int) (((newNumber - lastVisibleNumber)*(buttonSize+6))*density),0);
        }
    }

    private void fill() {
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        density = getResources().getDisplayMetrics().density;

        RadioGroup.LayoutParams params_rb = new RadioGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // These 3 dp side margins are the extra 6 counted in setNumber and in the width w.
        params_rb.setMargins((int) (3*density), (int) (1*density), (int) (3*density), (int) (1*density));

        RadioButton b;

        rg = new RadioGroup(context);
        rg.setOrientation(LinearLayout.HORIZONTAL);

        // Inclusive loop; setId(i) is what makes checked ids equal displayed numbers.
        for(int i = startNumber;i <= maxNumber;i++) {
            b = new RadioButton(context);
            b.setId(i);
            b.setText(String.valueOf(i));
            b.setBackgroundResource(R.drawable.number_slider_radiobutton);
            b.setButtonDrawable(android.R.color.transparent);

            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            b.setWidth((int) (buttonSize*density));
            b.setHeight((int) (buttonSize*density));
            b.setPadding(0, 0, 0, 0);

            b.setGravity(Gravity.CENTER);
            b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

            rg.addView(b,params_rb);
        }

        // Width of 12 buttons with margins: 66 * 12 = 792 dp times density. A PX unit leaves the
        // value unchanged, so density 2 gives 1584 px.
        int w = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,(float)((buttonSize+6)*12)*density, getResources().getDisplayMetrics());

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Uses the same lock as addListener and removeListener, so the list is not changed
                // while it is being iterated.
                synchronized (listeners) {
                    for(NSListener lis : listeners) {
                        lis.onNumberChanged(checkedId);
                    }
                }
            }
        });

        addView(rg);

        // The slider's own width is fixed to w, and its height wraps the buttons.
        setLayoutParams(new FrameLayout.LayoutParams(w,LayoutParams.WRAP_CONTENT));
    }

    public void addListener(NSListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(NSListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public interface NSListener {
        void onNumberChanged(int number);
    }
}
