/*
 * Shows a compass needle and a numeric bearing that follow the device's heading. The magnetometer
 * listener and the optional accelerometer listener store their latest three-axis readings. While
 * the activity is resumed, a TimeAnimator reads those readings on each tick, computes a target
 * bearing with calculateBearing, and lets the selected CompassBehavior move the shown bearing
 * toward it over the elapsed milliseconds; refreshDisplay then pushes the result to the view and
 * the label. Sensors and the animator start in onResume and stop in onPause, and preference
 * changes rebuild the behavior, theme, background or sensor registration while the screen is open.
 */
package brarolor.compass;

import android.animation.TimeAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import brarolor.compass.theming.BackgroundColors;
import brarolor.compass.theming.CompassTheme;
import brarolor.compass.theming.ParameterisedColors;
import brarolor.compass.utils.Vector;
import brarolor.compass.utils.Wrap;

/**
 * Registers itself as a preference listener at the end of onCreate and unregisters in onDestroy,
 * so changes made in the settings screen are applied here as they happen.
 */
public class CompassActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private CompassView compassView;

	private SensorManager sensorManager;
	private SensorEventListener sensorCompassEventListener;
	private SensorEventListener sensorAccelerometerEventListener;
	private Sensor sensorCompass;
	private Sensor sensorAccelerometer;
	/**
	 * Guards startSensor and stopSensor so the listeners are never registered twice or
	 * unregistered when nothing was registered.
	 */
	private boolean sensorRunning;
	
	private TimeAnimator animator;
	
	/**
	 * Bearing in degrees; the two listeners, the animator, refreshDisplay and the saved state all
	 * read or write it.
	 */
	private double bearing = 0;
	
	/**
	 * Stays null when behavior_mode holds a value not matched in updateCompassBehavior, and then
	 * the animator never moves the needle.
	 */
	private CompassBehavior compassBehavior = null;
	
	/**
	 * Set once the calibration screen has been opened and cleared when accuracy recovers, so one
	 * stretch of low accuracy opens that screen only once.
	 */
	private boolean shownAccuracyWarning = false;
	
	/**
	 * Latest readings, null until the first event of each sensor; stopSensor leaves them in place,
	 * so they carry over a pause.
	 */
	private float[] lastKnownField = null;
	private float[] lastKnownGravity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_compass);
		
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensorCompassEventListener = new SensorEventListener()
		{
			public void onSensorChanged(SensorEvent event)
			{
				// Only the first three components are kept; for the uncalibrated magnetometer this
				// drops the bias estimates that the event also carries.
				float[] values = new float[] {event.values[0], event.values[1], event.values[2]};
				
				// Only the very first field reading computes a bearing here, and only if gravity
				// is known or the accelerometer is off; this snaps the needle to the heading
				// before the animator starts easing it. Later readings are just stored.
				if(lastKnownField == null && (lastKnownGravity != null || sensorAccelerometer == null))
				{
					Vector gravity = (sensorAccelerometer != null ? new Vector(lastKnownGravity[0], lastKnownGravity[1], lastKnownGravity[2]) : null);
					
					bearing = calculateBearing(new Vector(values[0], values[1], values[2]), gravity);
					
					refreshDisplay();
				}
				
				lastKnownField = values;
			}
			
			public void onAccuracyChanged(Sensor sensor, int accuracy)
			{
				// Only the calibrated field type is checked, so with the uncalibrated magnetometer
				// this callback never opens the calibration screen.
				if(sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
				{
					if(accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE || accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW || accuracy == SensorManager.SENSOR_STATUS_NO_CONTACT)
					{
						SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CompassActivity.this);
						
						boolean warningEnabled = sharedPreferences.getBoolean("advanced_accuracy_warning", getResources().getBoolean(R.bool.preference_advanced_accuracy_warning_default));
						
						if(warningEnabled && !shownAccuracyWarning)
						{
							Intent intent = new Intent(CompassActivity.this, CalibrateActivity.class);
							startActivity(intent);
							
							shownAccuracyWarning = true;
						}
					}
					else
					{
						// Medium or high accuracy re-arms the warning for the next drop in
						// accuracy.
						shownAccuracyWarning = false;
					}
				}
			}
		};
		sensorAccelerometerEventListener = new SensorEventListener()
		{
			public void onSensorChanged(SensorEvent event)
			{
				float[] values = new float[] {event.values[0], event.values[1], event.values[2]};
				
				// Mirror of the field listener: if the field arrived first, the first gravity
				// reading produces the initial bearing.
				if(lastKnownGravity == null && lastKnownField != null)
				{
					Vector field = new Vector(lastKnownField[0], lastKnownField[1], lastKnownField[2]);
					bearing = calculateBearing(field, new Vector(values[0], values[1], values[2]));
					
					refreshDisplay();
				}
				
				lastKnownGravity = values;
			}
			
			public void onAccuracyChanged(Sensor sensor, int accuracy) {}
		};
		sensorRunning = false;
		
		// updateBackground only touches the layout and can run before the compass view exists;
		// updateCompassTheme calls compassView.setTheme and so must come after the view is
		// created.
		updateBackground();
		
		compassView = new CompassView(this);
		FrameLayout compassContainer = findViewById(R.id.compass_container);
		compassContainer.addView(compassView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		updateCompassTheme();
		updateCompassBehavior();
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		boolean bearingEnabled = sharedPreferences.getBoolean("appearance_show_bearing", getResources().getBoolean(R.bool.preference_apperance_show_bearing_default));
		
		if(!bearingEnabled)
		{
			findViewById(R.id.bearing).setVisibility(View.GONE);
		}
		
		ImageButton settingsButton = findViewById(R.id.settings);
		settingsButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(CompassActivity.this, SettingsActivity.class);
		        startActivity(intent);
			}
		});
		
		ImageButton donateButton = findViewById(R.id.donate);
		donateButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent();
		        intent.setAction(Intent.ACTION_VIEW);
		        intent.setData(Uri.parse(getResources().getString(R.string.donate_url)));
		        startActivity(intent);
			}
		});
		
		boolean donateEnabled = sharedPreferences.getBoolean("donate_show_button", getResources().getBoolean(R.bool.preference_donate_show_button_default));
		
		if(!donateEnabled)
		{
			findViewById(R.id.donate).setVisibility(View.GONE);
		}
		
		// Restoring the bearing lets the needle resume where it was after recreation instead of at
		// 0. Restoring the flag keeps the calibration screen from reopening.
		if(savedInstanceState != null)
		{
			bearing = savedInstanceState.getDouble("bearing", 0);
			shownAccuracyWarning = savedInstanceState.getBoolean("shown_accuracy_warning", false);
		}
		else
		{
			bearing = 0;
			shownAccuracyWarning = false;
		}
		
		// Draws the restored bearing, or 0, before any sensor data arrives.
		refreshDisplay();
		
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		
		state.putDouble("bearing", bearing);
		state.putBoolean("shown_accuracy_warning", shownAccuracyWarning);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		startSensor();
		
		// A new animator is built on each resume; onPause cancels it.
		animator = new TimeAnimator();
		animator.setTimeListener(new TimeAnimator.TimeListener()
		{
			public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime)
			{
				// Needs a behavior plus the same readings the listeners wait for: the field, and
				// gravity unless the accelerometer is off.
				if(compassBehavior != null && lastKnownField != null && (lastKnownGravity != null || sensorAccelerometer == null))
				{
					Vector field = new Vector(lastKnownField[0], lastKnownField[1], lastKnownField[2]);
					Vector gravity = (sensorAccelerometer != null ? new Vector(lastKnownGravity[0], lastKnownGravity[1], lastKnownGravity[2]) : null);
					
					double targetBearing = calculateBearing(field, gravity);
					double priorBearing = bearing;
					
					// deltaTime is in milliseconds, and each behavior runs one step per
					// millisecond. The result can leave 0 to 360, so it is wrapped on the next
					// line.
					bearing = compassBehavior.updateBearing(bearing, targetBearing, deltaTime);
					bearing = Wrap.wrap(bearing, 0, 360);
					
					// Skips the redraw when nothing moved, for example once a behavior's velocity
					// has dropped to zero.
					if(bearing != priorBearing)
					{
						refreshDisplay();
					}
				}
			}
		});
		animator.start();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		stopSensor();
		
		animator.cancel();
	}
	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		switch(key)
		{
			case "behavior_scale":
			case "behavior_mode":
				updateCompassBehavior();
				break;
			case "appearance_show_bearing":
				if(sharedPreferences.getBoolean("appearance_show_bearing", getResources().getBoolean(R.bool.preference_apperance_show_bearing_default)))
				{
					findViewById(R.id.bearing).setVisibility(View.VISIBLE);
				}
				else
				{
					findViewById(R.id.bearing).setVisibility(View.GONE);
				}
				break;
			case "appearance_theme":
			case "appearance_colors":
				updateCompassTheme();
				break;
			case "appearance_background":
				updateBackground();
				break;
			case "donate_show_button":
				if(sharedPreferences.getBoolean("donate_show_button", getResources().getBoolean(R.bool.preference_donate_show_button_default)))
				{
					findViewById(R.id.donate).setVisibility(View.VISIBLE);
				}
				else
				{
					findViewById(R.id.donate).setVisibility(View.GONE);
				}
				break;
			case "advanced_use_accelerometer":
			case "advanced_sensor_mode":
				// While paused the sensors are already off and onResume will read the new
				// settings. Stopping first is required because startSensor does nothing while
				// sensorRunning is true.
				if(sensorRunning)
				{
					stopSensor();
					startSensor();
				}
				break;
		}
	}
	
	private void updateBackground()
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		int background = sharedPreferences.getInt("appearance_background", getResources().getInteger(R.integer.preference_appearance_background_default));
		
		findViewById(R.id.background).setBackgroundColor(BackgroundColors.getColor(background));
	}
	
	private void updateCompassTheme()
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		CompassTheme theme = CompassTheme.getTheme(this, sharedPreferences.getString("appearance_theme", getResources().getString(R.string.preference_appearance_theme_default)));
		// colors stays null when no appearance_colors value is stored, and setTheme then receives
		// null. Otherwise each unpacked value is replaced by ParameterisedColors.getColor of that
		// value.
		int[] colors = null;
		String colorString = sharedPreferences.getString("appearance_colors", null);
		if(colorString != null)
		{
			colors = CompassTheme.unpackColors(colorString);
		}
		
		if(colors != null)
		{
			for(int index = 0; index < colors.length; index++)
			{
				colors[index] = ParameterisedColors.getColor(colors[index]);
			}
		}
		
		compassView.setTheme(theme, colors);
	}
	
	private void updateCompassBehavior()
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The stored integer is divided by 8, so 4 gives scale 0.5 and 8 gives 1.0; every behavior
		// except raw uses it.
		double scale = sharedPreferences.getInt("behavior_scale", getResources().getInteger(R.integer.preference_behavior_scale_default)) / 8.0;
		String mode = sharedPreferences.getString("behavior_mode", getResources().getString(R.string.preference_behavior_mode_default));
		switch(mode)
		{
			case "raw":
				compassBehavior = new RawCompassBehavior(scale);
				break;
			case "smooth":
				compassBehavior = new SmoothCompassBehavior(scale);
				break;
			case "realistic":
				compassBehavior = new RealisticCompassBehavior(scale);
				break;
			case "dampened":
				compassBehavior = new RealisticDampenedCompassBehavior(scale);
				break;
			// Any other mode leaves no behavior, which stops the animation.
			default:
				compassBehavior = null;
				break;
		}
	}
	
	private void refreshDisplay()
	{
		compassView.setBearing(bearing);
		
		TextView bearingView = findViewById(R.id.bearing);
		// Math.round rounds to the nearest integer, so a bearing of 359.6 is shown as 360 and 0.4
		// as 0.
		bearingView.setText(getString(R.string.activity_compass_bearing, Math.round(bearing)));
	}
	
	private void startSensor()
	{
		if(!sensorRunning)
		{
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			
			// Any mode other than "calibrated" uses the uncalibrated magnetometer
			int sensorType = Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED;
			
			String sensorMode = sharedPreferences.getString("advanced_sensor_mode", getResources().getString(R.string.preference_advanced_sensor_mode_default));
			if(sensorMode.equals("calibrated"))
			{
				sensorType = Sensor.TYPE_MAGNETIC_FIELD;
			}
			
			// getDefaultSensor returns null when the device has no sensor of that type; the check
			// at the end of this method treats null like the uncalibrated sensor.
			sensorCompass = sensorManager.getDefaultSensor(sensorType);
			sensorManager.registerListener(sensorCompassEventListener, sensorCompass, SensorManager.SENSOR_DELAY_UI);
			
			boolean useAccelerometer = sharedPreferences.getBoolean("advanced_use_accelerometer", getResources().getBoolean(R.bool.preference_advanced_use_accelerometer_default));
			
			if(useAccelerometer)
			{
				// A null accelerometer tells the listeners and the animator to compute the bearing
				// from the field alone.
				sensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				sensorManager.registerListener(sensorAccelerometerEventListener, sensorAccelerometer, SensorManager.SENSOR_DELAY_UI);
			}
			else
			{
				sensorAccelerometer = null;
			}
			
			sensorRunning = true;
			
			// With no magnetometer or the uncalibrated one, accuracy callbacks never open the
			// calibration screen, so the flag is cleared; after a later switch to the calibrated
			// sensor the screen can show again.
			if(sensorCompass == null || sensorCompass.getType() == Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED)
			{
				shownAccuracyWarning = false;
			}
		}
	}
	
	private void stopSensor()
	{
		if(sensorRunning)
		{
			// The stored readings are kept, so the animator can run as soon as the sensors
			// restart.
			sensorManager.unregisterListener(sensorCompassEventListener, sensorCompass);
			
			if(sensorAccelerometer != null)
			{
				sensorManager.unregisterListener(sensorAccelerometerEventListener, sensorAccelerometer);
			}
			
			sensorRunning = false;
		}
	}
	
	private double calculateBearing(Vector field, Vector gravity)
	{
		double bearing;
		if(gravity != null)
		{
			// up is the unit accelerometer reading, north the device z axis (0, 0, 1), east the
			// unit vector along up × z, and angle the angle between up and z.
			Vector up = new Vector(gravity);
			up.normalize();
			Vector north = new Vector(0, 0, 1);
			Vector east = up.crossProduct(north);
			east.normalize();
			
			double angle = Math.acos(up.dotProduct(north));
			
			// The next lines apply Rodrigues' rotation of the field about the unit axis east by
			// angle: k(k·v) + ((k×v)×k)cos θ + (k×v)sin θ, where (k×v)×k is v minus its east part.
			// Rotating about up × z by the angle between them carries up onto z, so the yaw is
			// taken from the field as if the device lay flat.
			Vector alignedField = new Vector(east);
			alignedField.multiply(east.dotProduct(field));
			
			Vector horizontalField = new Vector(east).crossProduct(field);
			
			Vector verticalComponent = new Vector(horizontalField);
			verticalComponent.multiply(Math.cos(angle));
			Vector inPlaneComponent = new Vector(horizontalField);
			inPlaneComponent.multiply(Math.sin(angle));
			
			alignedField.add(verticalComponent.crossProduct(east));
			alignedField.add(inPlaneComponent);
			
			bearing = alignedField.getYaw();
		}
		else
		{
			// Without gravity the yaw of the raw field is used, with no tilt correction.
			bearing = field.getYaw();
		}
		
		// The 90 offset is then adjusted by the display rotation: a yaw of 30 at ROTATION_90 gives
		// 30 − 90 + 90 = 30, and at ROTATION_0 it gives −60 before wrapping.
		bearing -= 90;
		
		int deviceRotation = getWindowManager().getDefaultDisplay().getRotation();
        switch(deviceRotation)
        {
        	case Surface.ROTATION_0:
        		break;
        	case Surface.ROTATION_90:
        		bearing += 90;
        		break;
        	case Surface.ROTATION_180:
        		bearing += 180;
        		break;
        	case Surface.ROTATION_270:
        		bearing += 270;
        		break;
        }
        
        bearing = Wrap.wrap(bearing, 0, 360);
        
        return bearing;
	}
	
	private interface CompassBehavior
	{
		/**
		 * Returns the next bearing in degrees after deltaTime milliseconds of moving from bearing
		 * toward target. The caller wraps the result, so it may fall outside 0 to 360.
		 */
		double updateBearing(double bearing, double target, long deltaTime);
	}
	
	private static class RawCompassBehavior implements CompassBehavior
	{
		/**
		 * scale is ignored, and the bearing jumps straight to the target on every tick.
		 */
		public RawCompassBehavior(double scale) {}
		
		public double updateBearing(double bearing, double target, long deltaTime)
		{
			return target;
		}
	}
	
	private static class SmoothCompassBehavior implements CompassBehavior
	{
		/*
		 * Maximum acceleration in degrees per millisecond per millisecond
		 */
		private static final double MAX_ACCELERATION = 0.0005;
		
		/*
		 * Acceleration in degrees per millisecond per millisecond per degree
		 */
		private static final double DISTANCE_FACTOR = 0.0025;
		
		/**
		 * Both are multiplied by 0.5 + 1.5·scale, which is 0.5× at scale 0 and 2× at scale 1; at
		 * 0.5 the multiplier is 1.25, giving a distanceFactor of 0.003125 and a maxAcceleration of
		 * 0.000625.
		 */
		private double distanceFactor;
		private double maxAcceleration;
		
		/**
		 * Step taken in the previous millisecond, kept across ticks; a new instance from a
		 * preference change starts again at 0.
		 */
		private double lastDistance = 0;
		
		public SmoothCompassBehavior(double scale)
		{
			distanceFactor = DISTANCE_FACTOR * (0.5 + scale * 1.5);
			maxAcceleration = MAX_ACCELERATION * (0.5 + scale * 1.5);
		}
		
		public double updateBearing(double bearing, double target, long deltaTime)
		{
			for(long step = 0; step < deltaTime; step++)
			{
				double distance = target - bearing;
				// Wrap.wrap with bounds −180 and 180 takes the shorter way round: a target of 10
				// and a bearing of 350 give −340, which becomes +20.
				distance = Wrap.wrap(distance, -180, 180);
				distance *= distanceFactor;
				// A step may grow at most maxAcceleration beyond the last step in its own
				// direction, but shrinking is not limited. At scale 0.5 with a 20° gap, the raw
				// step is 0.0625°/ms, yet from rest the first millisecond moves only 0.000625°,
				// the next 0.00125°, and so on.
				if(distance > 0)
				{
					if(distance > lastDistance + maxAcceleration)
					{
						distance = lastDistance + maxAcceleration;
					}
				}
				if(distance < 0)
				{
					if(distance < lastDistance - maxAcceleration)
					{
						distance = lastDistance - maxAcceleration;
					}
				}
				
				lastDistance = distance;
				
				bearing += distance;
			}
			
			return bearing;
		}
	}
	
	private static class RealisticCompassBehavior implements CompassBehavior
	{
		/*
		 * Acceleration in degrees per millisecond per millisecond
		 */
		private static final double ACCELERATION_MIN = 0.0005;
		private static final double ACCELERATION_MAX = 0.00125;
		
		/*
		 * Friction in degrees per millisecond per millisecond
		 */
		private static final double FRICTION_MIN = 0.000025;
		private static final double FRICTION_MAX = 0.00005;
		
		private double acceleration;
		private double friction;
		
		private double velocity = 0;
		
		public RealisticCompassBehavior(double scale)
		{
			// Linear interpolation between the bounds: scale 0.5 gives an acceleration of 0.000875
			// and a friction of 0.0000375.
			acceleration = ACCELERATION_MIN * (1 - scale) + ACCELERATION_MAX * scale;
			friction = FRICTION_MIN * (1 - scale) + FRICTION_MAX * scale;
		}
		
		public double updateBearing(double bearing, double target, long deltaTime)
		{
			for(long step = 0; step < deltaTime; step++)
			{
				// sin t·cos b − cos t·sin b equals sin(t − b), so the push is strongest at a 90°
				// gap, zero when aligned and also zero exactly 180° away; its sign picks the
				// shorter direction, and no wrapping is needed.
				velocity += (Math.sin(Math.toRadians(target)) * Math.cos(Math.toRadians(bearing)) - Math.cos(Math.toRadians(target)) * Math.sin(Math.toRadians(bearing))) * acceleration;
				
				// Constant friction per millisecond; any speed below it is set to zero, so the
				// needle stops fully instead of creeping.
				if(Math.abs(velocity) > friction)
				{
					velocity -= Math.copySign(friction, velocity);
				}
				else
				{
					velocity = 0;
				}
				
				bearing += velocity;
			}
			
			return bearing;
		}
	}
	
	private static class RealisticDampenedCompassBehavior implements CompassBehavior
	{
		/*
		 * Acceleration in degrees per millisecond per millisecond
		 */
		private static final double ACCELERATION = 0.00075;

		/*
		 * Friction in degrees per millisecond per millisecond
		 */
		private static final double FRICTION = 0.000025;
		
		/*
		 * Drag factor
		 */
		private static final double DRAG_MIN = 0.005;
		private static final double DRAG_MAX = 0.05;
		
		private double drag;
		
		private double velocity = 0;
		
		public RealisticDampenedCompassBehavior(double scale)
		{
			// Drag grows with the square of scale: scale 0.5 gives 0.005 + 0.045·0.25 = 0.01625.
			drag = DRAG_MIN + (DRAG_MAX - DRAG_MIN) * (scale * scale);
		}
		
		public double updateBearing(double bearing, double target, long deltaTime)
		{
			for(long step = 0; step < deltaTime; step++)
			{
				velocity += (Math.sin(Math.toRadians(target)) * Math.cos(Math.toRadians(bearing)) - Math.cos(Math.toRadians(target)) * Math.sin(Math.toRadians(bearing))) * ACCELERATION;
				
				// Quadratic drag carries the sign of velocity, so it always opposes motion and
				// limits top speed more strongly as the needle moves faster.
				velocity -= Math.copySign(drag * velocity * velocity, velocity);
				
				if(Math.abs(velocity) > FRICTION)
				{
					velocity -= Math.copySign(FRICTION, velocity);
				}
				else
				{
					velocity = 0;
				}
				
				bearing += velocity;
			}
			
			return bearing;
		}
	}
}
