/*
 * Shows the pairing-failure layout, and its OK button only finishes this screen, returning to the
 * activity beneath it.
 */
package hk.com.quavonex.netzhome.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import hk.com.quavonex.netzhome.R;

public class PairFailActivity extends AppCompatActivity {
    Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pair_fail);

        button = (Button) findViewById(R.id.pair_fail_ok_btn);

        // The button is used straight after setContentView, so the layout must contain
        // pair_fail_ok_btn.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PairFailActivity.this.finish();
            }
        });
    }
}
