/*
 * Shows the credits layout and closes this activity when the user taps the credits image,
 * returning to whichever activity started it.
 */
package com.teltaren.gpsofflineutility;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class Credits extends Activity  {

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.credits);

        ImageView ivCredits = (ImageView) findViewById(R.id.ivCredits);

        ivCredits.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Credits.this.finish();
            }
        });
    }
}
