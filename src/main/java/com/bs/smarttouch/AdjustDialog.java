/*
 * Builds a settings dialog for a floating button. It inflates one layout, fills each checkbox and
 * seek bar from the default SharedPreferences, and commits every change straight back. Most
 * changes are also announced by broadcast intents that carry "key_changed" and "key_new_value"
 * extras, so another component can react while the dialog stays open. Icon choices send a separate
 * "update_button_icon" action. The constructor restores all values before it registers any
 * listener, so restoring state writes and broadcasts nothing.
 */
package com.bs.smarttouch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.bs.smarttouch.gp.R;

/**
 * Serves as its own click listener for the four style images and the customize text, and as the
 * seek-bar listener for all four bars; it tells the sources apart by view id.
 */
class AdjustDialog extends AlertDialog implements View.OnClickListener, 
		SeekBar.OnSeekBarChangeListener {
	private Context mContext;
	
	private CheckBox hapticCheckBox = null;
	private CheckBox longpressCheckBox = null;
	private CheckBox autoHideCheckBox = null;
	private CheckBox manualHideCheckBox = null;
	private CheckBox tempMoveCheckBox = null;
	private CheckBox coverByInputCheckBox = null;

	
	private CheckBox idleAlphaCheckBox = null;
	
	private SeekBar vibrateSeekBar = null;
	private SeekBar sizeSeekBar = null;
	private SeekBar alphaSeekBar = null;
	private SeekBar idleAlphaSeekBar = null;
	
	private ImageView iconView = null;
	
	private LinearLayout vibrateLayout = null;
	private ImageView vibrateDivider = null;
	
	/**
	 * The keys written through this object, such as "button_size" or "isVibrateEnabled", are the
	 * same names sent as "key_changed" in the broadcasts.
	 */
	private SharedPreferences mPrefs = null;

	AdjustDialog(Context context) {
		super(context);
		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		View view = this.getLayoutInflater().inflate(R.layout.layout_floatview_adj, null);
		
		iconView = (ImageView) view.findViewById(R.id.iv_current_style);
		
		// The flag picks between the stored custom image and a built-in icon named "icon0" to
		// "icon3". An unknown name falls back to the first built-in icon inside getIconResId.
		if (!mPrefs.getBoolean("isCustomIconUsed", false)) {
			iconView.setImageResource(IconManager.getInstance().getIconResId(mPrefs.getString(
					"cur_def_icon", "icon0")));
		} else {
			iconView.setImageDrawable(IconManager.getInstance().loadCustomIcon(mContext
					.getApplicationContext()));
		}
		
		vibrateLayout = (LinearLayout) view.findViewById(R.id.ll_longpress_vibrate);
		vibrateDivider = (ImageView) view.findViewById(R.id.iv_divider_longpress_vibrate);
		
		view.findViewById(R.id.iv_style0).setOnClickListener(this);
		view.findViewById(R.id.iv_style1).setOnClickListener(this);
		view.findViewById(R.id.iv_style2).setOnClickListener(this);
		view.findViewById(R.id.iv_style3).setOnClickListener(this);
		view.findViewById(R.id.tv_customize).setOnClickListener(this);
		
		vibrateSeekBar = (SeekBar) view.findViewById(R.id.skbar_vibrate);
		
		// The default of 30 is also the preview vibration length in milliseconds used by
		// onStopTrackingTouch.
		vibrateSeekBar.setProgress(mPrefs.getInt("vibrate_length", 30));
		
		hapticCheckBox = (CheckBox) view.findViewById(R.id.haptic_feedback);
		// The state is restored before the listener below is attached, so this setChecked triggers
		// no write and no broadcast.
		hapticCheckBox.setChecked(mPrefs.getBoolean("isVibrateEnabled", false));
		vibrateSeekBar.setEnabled(hapticCheckBox.isChecked());
		hapticCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking haptic feedback hides the long-press vibration row and its divider, and
				// unchecking shows them. The two calls after this listener apply the same rule
				// when the dialog opens.
				vibrateLayout.setVisibility((isChecked ? View.GONE : View.VISIBLE));
				vibrateDivider.setVisibility((isChecked ? View.GONE : View.VISIBLE));
				vibrateSeekBar.setEnabled(isChecked);
				// broadcastSettingChanged reads isChecked from the box, which already holds the
				// new state, so broadcasting before the commit still sends the new value.
				broadcastSettingChanged(hapticCheckBox);
				SharedPreferences.Editor edit = mPrefs.edit();
				edit.putBoolean("isVibrateEnabled", isChecked);
				edit.commit();
			}
		});
		vibrateLayout.setVisibility(hapticCheckBox.isChecked() ? View.GONE : View.VISIBLE);
		vibrateDivider.setVisibility(hapticCheckBox.isChecked() ? View.GONE : View.VISIBLE);
		
		longpressCheckBox = (CheckBox) view.findViewById(R.id.longpress_vibrate);
		longpressCheckBox.setChecked(mPrefs.getBoolean("isLongpressVibrateEnabled", false));
		longpressCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				broadcastSettingChanged(longpressCheckBox);
				SharedPreferences.Editor edit = mPrefs.edit();
				edit.putBoolean("isLongpressVibrateEnabled", isChecked);
				edit.commit();
			}
		});
		
		autoHideCheckBox = (CheckBox) view.findViewById(R.id.auto_hide);
		autoHideCheckBox.setChecked(mPrefs.getBoolean("isAutoHideEnabled", false));
		autoHideCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				broadcastSettingChanged(autoHideCheckBox);
				SharedPreferences.Editor edit = mPrefs.edit();
				edit.putBoolean("isAutoHideEnabled", isChecked);
				edit.commit();
			}
		});
		view.findViewById(R.id.tip_auto_hide).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showAutoHideTip();
			}
		});
		
		manualHideCheckBox = (CheckBox) view.findViewById(R.id.manual_hide);
		manualHideCheckBox.setChecked(mPrefs.getBoolean("isManualHideEnabled", true));
		manualHideCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				broadcastSettingChanged(manualHideCheckBox);
				SharedPreferences.Editor edit = mPrefs.edit();
				edit.putBoolean("isManualHideEnabled", isChecked);
				edit.commit();
			}
		});
		view.findViewById(R.id.tip_manual_hide).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showManualHideTip();
			}
		});
		
		tempMoveCheckBox = (CheckBox) view.findViewById(R.id.temp_move);
		tempMoveCheckBox.setChecked(mPrefs.getBoolean("isTempMoveEnabled", false));
		tempMoveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				broadcastSettingChanged(tempMoveCheckBox);
				SharedPreferences.Editor edit = mPrefs.edit();
				edit.putBoolean("isTempMoveEnabled", isChecked);
				edit.commit();
			}
		});
		view.findViewById(R.id.tip_temp_move).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showTempMoveTip();
			}
		});
		
		
		coverByInputCheckBox = (CheckBox) view.findViewById(R.id.cover_by_inputmethod);
		coverByInputCheckBox.setChecked(mPrefs.getBoolean("isCoverByInput", true));
		coverByInputCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				broadcastSettingChanged(coverByInputCheckBox);
				SharedPreferences.Editor edit = mPrefs.edit();
				edit.putBoolean("isCoverByInput", isChecked);
				edit.commit();
			}
		});
		view.findViewById(R.id.tip_cover_by_input).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCoverByInputTip();
			}
		});
		
		
		sizeSeekBar = (SeekBar) view.findViewById(R.id.skbar_size);
		CheckBox sizeDefaultCheckBox = (CheckBox) view.findViewById(R.id.size_default);
		alphaSeekBar = (SeekBar) view.findViewById(R.id.skbar_alpha);
		CheckBox alphaDefaultCheckBox = (CheckBox) view.findViewById(R.id.alpha_default);
		idleAlphaSeekBar = (SeekBar) view.findViewById(R.id.skbar_alpha_idle);
		idleAlphaCheckBox = (CheckBox) view.findViewById(R.id.cb_idle_alpha);
		
		// These are restored before their listeners are attached, so opening the dialog does not
		// reset the bars to their defaults.
		sizeDefaultCheckBox.setChecked(mPrefs.getBoolean("isDefaultSize", true));
		alphaDefaultCheckBox.setChecked(mPrefs.getBoolean("isDefaultAlpha", true));
		idleAlphaCheckBox.setChecked(mPrefs.getBoolean("isIdleAlphaEnabled", false));
		
		sizeDefaultCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
            	SharedPreferences.Editor edit = mPrefs.edit();
            	edit.putBoolean("isDefaultSize", isChecked);
            	edit.commit();
                // Checking "default" forces the size to 25 and locks the bar; unchecking only
                // unlocks it and keeps the current value. setProgress reports through
                // onProgressChanged only when the value actually changes, so the explicit save and
                // broadcast also cover a bar that already shows 25.
                if(isChecked) {
                    sizeSeekBar.setProgress(25);
                    saveInt("button_size", 25);
                    broadcastValueChanged(0, 25);
                }
                sizeSeekBar.setEnabled(!isChecked);
            }
        });
        alphaDefaultCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
            	SharedPreferences.Editor edit = mPrefs.edit();
            	edit.putBoolean("isDefaultAlpha", isChecked);
            	edit.commit();
                // Same pattern as the size box, with 255 as the default alpha written, shown and
                // broadcast.
                if(isChecked) {
                    alphaSeekBar.setProgress(255);
                    saveInt("button_alpha", 255);
                    broadcastValueChanged(1, 255);
                }
                alphaSeekBar.setEnabled(!isChecked);
            }
        });
        idleAlphaCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener () {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor edit = mPrefs.edit();
                edit.putBoolean("isIdleAlphaEnabled", isChecked);
                edit.commit();
                broadcastSettingChanged(idleAlphaCheckBox);
                // The idle-alpha bar is usable only while this box is checked. That is the
                // opposite of the two default boxes, which lock their bars when checked.
                idleAlphaSeekBar.setEnabled(isChecked);
            }
        });
		
		// Progress is restored while no seek-bar listener is registered. Attaching the listeners
		// only afterwards keeps onProgressChanged from saving and broadcasting the restored
		// values.
		sizeSeekBar.setProgress(mPrefs.getInt("button_size", 25));
		alphaSeekBar.setProgress(mPrefs.getInt("button_alpha", 255));
        idleAlphaSeekBar.setProgress(mPrefs.getInt("button_alpha_idle", 255));
		sizeSeekBar.setEnabled(!sizeDefaultCheckBox.isChecked());
		alphaSeekBar.setEnabled(!alphaDefaultCheckBox.isChecked());
        idleAlphaSeekBar.setEnabled(idleAlphaCheckBox.isChecked());
        
		this.setView(view);

		// From here on, every progress change is saved, whether it comes from the user or from
		// setProgress. All changes except the vibration length are also broadcast.
		vibrateSeekBar.setOnSeekBarChangeListener(this);
		sizeSeekBar.setOnSeekBarChangeListener(this);
		alphaSeekBar.setOnSeekBarChangeListener(this);
        idleAlphaSeekBar.setOnSeekBarChangeListener(this);
	}
	
	/**
	 * Applies a built-in icon by index 0 to 3. It shows the icon in the preview, stores its name,
	 * clears the custom-icon flag and announces "update_button_icon". commit writes synchronously,
	 * so the preferences are stored before any receiver of the broadcast reads them. Any other
	 * index changes nothing.
	 */
	private void setIconStyle(int index) {
		SharedPreferences.Editor edit = mPrefs.edit();
		switch (index) {
		case 0:
			iconView.setImageResource(R.drawable.float_icon_transparent);
			edit.putString("cur_def_icon", "icon0");
			edit.putBoolean("isCustomIconUsed", false);
			edit.commit();
			broadcastIconUpdate();
			break;
		case 1:
			iconView.setImageResource(R.drawable.float_icon_transparent_1);
			edit.putString("cur_def_icon", "icon1");
			edit.putBoolean("isCustomIconUsed", false);
			edit.commit();
			broadcastIconUpdate();
			break;
		case 2:
			iconView.setImageResource(R.drawable.float_icon_transparent_2);
			edit.putString("cur_def_icon", "icon2");
			edit.putBoolean("isCustomIconUsed", false);
			edit.commit();
			broadcastIconUpdate();
			break;
		case 3:
			iconView.setImageResource(R.drawable.float_icon_transparent_3);
			edit.putString("cur_def_icon", "icon3");
			edit.putBoolean("isCustomIconUsed", false);
			edit.commit();
			broadcastIconUpdate();
			break;
		default:
			break;
		}
	}
	
	/**
	 * which selects the key name: 0 is size, 1 is alpha and 2 is idle alpha. Any other value sends
	 * an intent with only "key_new_value". Example: broadcastValueChanged(1, 255) sends
	 * key_changed "button_alpha" with key_new_value 255.
	 */
	private void broadcastValueChanged(int which, int value) {
		Intent intent = new Intent("action_icon_size_alpha_changed");
		if (which == 0) {
			intent.putExtra("key_changed", "button_size");
		}
		if (which == 1) {
			intent.putExtra("key_changed", "button_alpha");
		}
		if(which == 2) {
		    intent.putExtra("key_changed", "button_alpha_idle");
		}
		intent.putExtra("key_new_value", value);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * Maps the box's view id to the preference key it controls, and sends that key with the box's
	 * current checked state as a boolean. A box whose id is not listed is sent without
	 * "key_changed".
	 */
	private void broadcastSettingChanged(CheckBox checkBox) {
		Intent intent = new Intent("action_adj_dialog_setting_changed");
		switch (checkBox.getId()) {
		case R.id.haptic_feedback:
			intent.putExtra("key_changed", "isVibrateEnabled");
			break;
		case R.id.longpress_vibrate:
			intent.putExtra("key_changed", "isLongpressVibrateEnabled");
			break;
		case R.id.auto_hide:
			intent.putExtra("key_changed", "isAutoHideEnabled");
			break;
		case R.id.manual_hide:
			intent.putExtra("key_changed", "isManualHideEnabled");
			break;
		case R.id.temp_move:
			intent.putExtra("key_changed", "isTempMoveEnabled");
			break;
		case R.id.cover_by_inputmethod:
			intent.putExtra("key_changed", "isCoverByInput");
			break;
		case R.id.cb_idle_alpha:
		    intent.putExtra("key_changed", "isIdleAlphaEnabled");
            break;
		default:
			break;
		}
		intent.putExtra("key_new_value", checkBox.isChecked());
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * Commits one int synchronously. It is used for every seek-bar value and for the defaults set
	 * by the two default boxes.
	 */
	private void saveInt(String key, int value) {
	    SharedPreferences.Editor edit = mPrefs.edit();
	    edit.putInt(key, value);
	    edit.commit();
	}
	
	/**
	 * Shows an information dialog whose OK button only dismisses it. The other three tip methods
	 * have the same shape, each with its own title and message.
	 */
	private void showTempMoveTip() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(R.string.temp_move_tip).setTitle(R.string.temp_move);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// nothing
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void showAutoHideTip() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(R.string.auto_hide_tip).setTitle(R.string.landscape_hide);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// nothing
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void showManualHideTip() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(R.string.manual_hide_tip).setTitle(R.string.manual_hide);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// nothing
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void showCoverByInputTip() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(R.string.cover_by_input_tip).setTitle(R.string.input_hide);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// nothing
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void broadcastIconUpdate() {
		Intent intent = new Intent("update_button_icon");
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * tv_customize does not pick an image itself; it broadcasts "get_image_resource_from_gallery"
	 * for a receiver to act on.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_style0:
			setIconStyle(0);
			break;
		case R.id.iv_style1:
			setIconStyle(1);
			break;
		case R.id.iv_style2:
			setIconStyle(2);
			break;
		case R.id.iv_style3:
			setIconStyle(3);
			break;
		case R.id.tv_customize:
			Intent intent = new Intent("get_image_resource_from_gallery");
			mContext.sendBroadcast(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Runs both for user drags and for programmatic setProgress, because fromUser is not checked.
	 * The vibration length is saved but not broadcast.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		switch (seekBar.getId()) {
		case R.id.skbar_size:
			saveInt("button_size", progress);
			broadcastValueChanged(0, progress);
			break;
		case R.id.skbar_alpha:
			saveInt("button_alpha", progress);
			broadcastValueChanged(1, progress);
			break;
		case R.id.skbar_alpha_idle:
		    saveInt("button_alpha_idle", progress);
		    broadcastValueChanged(2, progress);
            break;
		case R.id.skbar_vibrate:
			saveInt("vibrate_length", progress);
			break;
		default:
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// nothing
	}

	/**
	 * When the user releases the vibration bar, plays a vibration of the chosen length in
	 * milliseconds as a preview. Releasing any other bar does nothing here.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (seekBar.equals(vibrateSeekBar)) {
			Vibrator vib = (Vibrator) mContext.getApplicationContext().getSystemService(
					Context.VIBRATOR_SERVICE);
			vib.vibrate(vibrateSeekBar.getProgress());
		}
	}
	
	/**
	 * Shows the image last stored by IconManager, marks the custom icon as in use and announces
	 * the icon update. If no stored file exists, loadCustomIcon returns null and the preview image
	 * is cleared.
	 */
	public void applyCustomIcon() {
		iconView.setImageDrawable(IconManager.getInstance().
				loadCustomIcon(mContext.getApplicationContext()));
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putBoolean("isCustomIconUsed", true);
		edit.commit();
		broadcastIconUpdate();
	}
}
