/*
 * Main screen that shows the stored line name and updates it when a broadcast arrives. onCreate
 * binds the text view, fills it from the preferences, wires the button that opens
 * LineListActivity, and then registers the receiver for the refreshLine action; onDestroy
 * unregisters the receiver. lineNameView must be bound before showLineName runs, whether it is
 * called from onCreate or from the receiver.
 */
package me.dortetix.xiaoha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The main screen: shows the chosen line and opens the line list.
 */
public class IndexActivity extends AppCompatActivity {
    private TextView lineNameView;

    // LineListActivity sends refreshLine after it stores a newly chosen line.
    private final BroadcastReceiver refreshLineReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showLineName();
        }
    };

    private void showLineName() {
        // Reads now_line_name from the same private preferences file the line list writes; until a
        // line is chosen, the empty default leaves the view blank.
        lineNameView.setText(getSharedPreferences("alf0T2nIVerdDPOu", Context.MODE_PRIVATE).getString("now_line_name", ""));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);
        lineNameView = findViewById(R.id.line_name_tv);
        showLineName();
        findViewById(R.id.choose_line_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(IndexActivity.this, LineListActivity.class));
            }
        });
        // Registered only after lineNameView is set, so a broadcast never reaches showLineName
        // with a null view.
        registerReceiver(refreshLineReceiver, new IntentFilter("refreshLine"));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(refreshLineReceiver);
        super.onDestroy();
    }
}
