package cl.sellania.newradioomega;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The main screen's play button. It starts in the stopped state; setState(1) shows the playing
 * state and setState(2) the stopped one.
 */
public class PlayPauseView extends AppCompatImageView {

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setState(2);
    }

    public void setState(int state) {
        setImageResource(state == 1 ? R.drawable.play_to_pause : R.drawable.pause_to_play);
    }
}
