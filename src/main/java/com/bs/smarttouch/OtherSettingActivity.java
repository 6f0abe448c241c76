/*
 * Shows the miscellaneous settings: two switches, four seek bars and a row that opens the system
 * notification-listener page. Every change is written to the default SharedPreferences under a
 * fixed key, then a broadcast limited to this package names which group changed. onCreate loads
 * the stored values into the widgets before attaching listeners, so the initial load neither saves
 * nor broadcasts anything.
 */
package com.bs.smarttouch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bs.smarttouch.gp.R;

public class OtherSettingActivity extends AppCompatActivity implements View.OnClickListener,SeekBar.OnSeekBarChangeListener {

    private SharedPreferences prefs;
    private TextView longPressTimeText;
    private TextView tempMoveTimeText;
    private TextView tempHideTimeText;
    private TextView idleAlphaTimeText;

    /**
     * apply updates the in-memory prefs at once and writes to disk later, so the getInt right
     * after a save already sees the new value. Each call sends one broadcast, so dragging a bar
     * broadcasts once per step.
     */
    private void saveIntSetting(String key,int value){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key,value);
        editor.apply();
        sendTimeSettingUpdate();
    }
    private void setKeepCenterWhenScale(boolean keepCenter){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("keep_center_when_scale",keepCenter);
        editor.apply();
        sendKeepCenterUpdate();
    }

    private void setHomeUseSystemWay(boolean useSystemWay){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("home_use_system_way",useSystemWay);
        editor.apply();
        sendHomeSystemWayUpdate();
    }

    /**
     * Each of the three update actions is sent with setPackage, so only components of this app
     * receive it.
     */
    private void sendHomeSystemWayUpdate(){
        Intent intent = new Intent("pro_home_system_way_update");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void sendKeepCenterUpdate(){
        Intent intent = new Intent("keep_center_update");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void sendTimeSettingUpdate(){
        Intent intent = new Intent("time_setting_update");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id){
            case R.id.ll_rm_notification:
                // The notification listener only snoozes from API 26 on, so older versions just
                // get a message that nothing needs setting.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                    Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                    try{
                        startActivity(intent);
                        Toast.makeText(this,R.string.enable_notification,Toast.LENGTH_LONG).show();
                    }catch (Exception e){
                        e.printStackTrace();
                        Toast.makeText(this,"系统不支持打开Android系统的通知设置",Toast.LENGTH_LONG).show();
                    }
                }else {
                    Toast.makeText(this,R.string.no_need_to_set,Toast.LENGTH_LONG).show();
                }
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_other_setting);
        try{
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }catch (Exception e){

        }

        Switch scaleCenterSwitch = (Switch)findViewById(R.id.sw_scale_center);
        // The defaults are true for keep-center and false for system home. Both switches are set
        // before their listeners are attached, so restoring the state is not written back.
        scaleCenterSwitch.setChecked(prefs.getBoolean("keep_center_when_scale", true));
        scaleCenterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setKeepCenterWhenScale(b);
            }
        });

        Switch homeSwitch = (Switch)findViewById(R.id.sw_home_system);
        homeSwitch.setChecked(prefs.getBoolean("home_use_system_way", false));
        homeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setHomeUseSystemWay(b);
            }
        });


        findViewById(R.id.ll_rm_notification).setOnClickListener(this);

        SeekBar longPressTimeBar = (SeekBar)findViewById(R.id.skbar_long_press_time);
        longPressTimeText = (TextView)findViewById(R.id.et_long_press_time);
        // Long-press bar step p means 200 + 100·p ms, so the 300 ms default is step 1. The label
        // prints whole seconds, a dot, then tenths: 1200 ms shows "1.2s" and 300 ms shows "0.3s".
        longPressTimeBar.setProgress((prefs.getInt("long_press_time",300) - 200)/100);
        longPressTimeText.setText(prefs.getInt("long_press_time",300)/1000+"."+prefs.getInt("long_press_time",300)%1000/100+"s");

        SeekBar tempMoveTimeBar = (SeekBar)findViewById(R.id.skbar_temp_move_time);
        tempMoveTimeText = (TextView) findViewById(R.id.et_temp_move_time);
        // The other three bars store whole seconds as progress + 1. Step 0 is therefore 1 s, and
        // the defaults of 2, 3 and 5 s become steps 1, 2 and 4.
        tempMoveTimeBar.setProgress(prefs.getInt("temp_move_time",2) -1);
        tempMoveTimeText.setText(prefs.getInt("temp_move_time",2)+"s");

        SeekBar tempHideTimeBar = (SeekBar)findViewById(R.id.skbar_temp_hide_time);
        tempHideTimeText = (TextView) findViewById(R.id.et_temp_hide_time);
        tempHideTimeBar.setProgress(prefs.getInt("temp_hide_time",3) -1);
        tempHideTimeText.setText(prefs.getInt("temp_hide_time",3)+"s");

        SeekBar idleAlphaTimeBar = (SeekBar)findViewById(R.id.skbar_idle_alpha_time);
        idleAlphaTimeText = (TextView) findViewById(R.id.et_idle_alpha_time);
        idleAlphaTimeBar.setProgress(prefs.getInt("idle_alpha_time",5) -1);
        idleAlphaTimeText.setText(prefs.getInt("idle_alpha_time",5)+"s");

        // Listeners are attached only after every setProgress above. Attaching them earlier would
        // make each restore fire onProgressChanged, which would save the value again and
        // broadcast.
        longPressTimeBar.setOnSeekBarChangeListener(this);
        tempMoveTimeBar.setOnSeekBarChangeListener(this);
        tempHideTimeBar.setOnSeekBarChangeListener(this);
        idleAlphaTimeBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The fromUser flag is ignored, so any progress change, not only a drag, saves and broadcasts.
     * Each label is rebuilt with the same mapping onCreate uses, so a bar and its text always
     * agree.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        switch (seekBar.getId()){
            case R.id.skbar_long_press_time:
                saveIntSetting("long_press_time",200+i*100);
                longPressTimeText.setText(prefs.getInt("long_press_time",300)/1000+"."+prefs.getInt("long_press_time",300)%1000/100+"s");
                break;
            case R.id.skbar_temp_move_time:
                saveIntSetting("temp_move_time",i + 1);
                tempMoveTimeText.setText((i+1)+"s");
                break;
            case R.id.skbar_temp_hide_time:
                saveIntSetting("temp_hide_time",i + 1);
                tempHideTimeText.setText((i+1)+"s");
                break;
            case R.id.skbar_idle_alpha_time:
                saveIntSetting("idle_alpha_time",i + 1);
                idleAlphaTimeText.setText((i+1)+"s");
                break;
        }
    }

    /**
     * Only progress changes matter here, so the start and end of a drag need no action.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
