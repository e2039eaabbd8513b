/*
 * Starts CompassActivity under Robolectric with shadow magnetometer, uncalibrated magnetometer and
 * accelerometer sensors, feeds it readings and accuracy changes, and checks the bearing text, the
 * needle's bearing, started intents and drawn pixels. setUp pauses the choreographer and adds the
 * sensors before any test calls start, so the activity can find them when it starts. frames moves
 * the main looper's clock, which drives the needle's animation, so bearing checks after a new
 * reading let some milliseconds pass first. Preferences are written before start for settings read
 * at launch, or after it to check that the open screen follows the change.
 */
package brarolor.compass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CompassActivityTest {
	private SensorManager sensorManager;
	private Sensor magnetometer;
	private Sensor uncalibrated;
	private Sensor accelerometer;
	private SharedPreferences preferences;
	/**
	 * Set by start and replaced by recreate; the helpers reach the current activity through it.
	 */
	private ActivityController<CompassActivity> controller;

	@Before
	public void setUp() {
		// Robolectric runs an endless TimeAnimator's frames at once unless the choreographer waits
		// for the looper's clock.
		ShadowChoreographer.setPaused(true);
		// Sensors added to this shadow manager are the ones the activity can find when it starts.
		sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		magnetometer = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
		uncalibrated = addSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
		accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private Sensor addSensor(int type) {
		Sensor sensor = ShadowSensor.newInstance(type);
		shadowOf(sensorManager).addSensor(sensor);
		return sensor;
	}

	private CompassActivity start() {
		controller = Robolectric.buildActivity(CompassActivity.class).setup();
		return controller.get();
	}

	/**
	 * Builds an event with three float values and delivers it only to listeners registered for
	 * that sensor.
	 */
	private void send(Sensor sensor, double x, double y, double z) {
		shadowOf(sensorManager).sendSensorEventToListeners(
			SensorEventBuilder.newBuilder(sensor, new float[] { (float) x, (float) y, (float) z }).build(), sensor
		);
	}

	/**
	 * Reports the accuracy as the magnetometer's to every registered listener, whichever sensor it
	 * registered for.
	 */
	private void accuracy(int accuracy) {
		for (SensorEventListener listener : shadowOf(sensorManager).getListeners())
			listener.onAccuracyChanged(magnetometer, accuracy);
	}

	/**
	 * With the choreographer paused, frames run only as the looper clock moves, so this lets that
	 * many milliseconds of animation pass.
	 */
	private static void frames(long milliseconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
	}

	private String bearingText() {
		return ((TextView) controller.get().findViewById(R.id.bearing)).getText().toString();
	}

	private CompassView compassView() {
		return (CompassView) ((FrameLayout) controller.get().findViewById(R.id.compass_container)).getChildAt(0);
	}

	private void recreate() {
		controller = ColorScreensTest.recreate(controller, CompassActivity.class);
	}

	/** Starts with the accelerometer off, and a first reading of a field along +y: bearing 0. */
	private void startFlat(String mode) {
		// The accelerometer setting is off, so the first field reading sets the bearing without
		// waiting for gravity; mode is whatever the caller names, unlisted values included.
		preferences.edit().putBoolean("advanced_use_accelerometer", false).putString("behavior_mode", mode).commit();
		start();
		send(magnetometer, 0, 20, -40);
	}

	@Test
	public void fieldGivesBearingAndDisplayRotationIsAdded() {
		startFlat("raw");
		assertEquals("0°", bearingText());
		assertEquals(0, compassView().getBearing(), 0.01);

		// Top edge east: north lies along -x.
		send(magnetometer, -20, 0, -40);
		// In raw mode 50ms is enough for the needle to reach the new bearing.
		frames(50);
		assertEquals("90°", bearingText());
		assertEquals(90, compassView().getBearing(), 0.01);

		send(magnetometer, 0, 20, -40);
		// Each display rotation step adds 90 to the bearing of the same field: 90, 180 and 270.
		for (int rotation = 1; rotation <= 3; rotation++) {
			shadowOf(controller.get().getWindowManager().getDefaultDisplay()).setRotation(rotation);
			frames(50);
			assertEquals(rotation * 90 + "°", bearingText());
		}
	}

	@Test
	public void sensorSettingsChooseTheRegisteredSensors() {
		preferences.edit().putString("advanced_sensor_mode", "uncalibrated").putBoolean("advanced_use_accelerometer", false).commit();
		start();
		// Uncalibrated mode with the accelerometer off registers one listener, for the
		// uncalibrated sensor, so the calibrated reading next leaves the text at its initial 0°.
		assertEquals(1, shadowOf(sensorManager).getListeners().size());
		send(magnetometer, -20, 0, -40);
		assertEquals("0°", bearingText());
		send(uncalibrated, -20, 0, -40);
		assertEquals("90°", bearingText());

		// A change on the open screen registers the calibrated magnetometer and the accelerometer.
		preferences.edit().putString("advanced_sensor_mode", "calibrated").putBoolean("advanced_use_accelerometer", true).commit();
		// The change re-registers at once without a restart: two listeners, one of them on the
		// calibrated magnetometer.
		assertEquals(2, shadowOf(sensorManager).getListeners().size());
		assertTrue(shadowOf(sensorManager).getListeners().stream().anyMatch(listener -> shadowOf(sensorManager).hasListener(listener, magnetometer)));
	}

	@Test
	public void tiltedPhoneGivesTheBearingOfAFlatOne() {
		start();
		// Top edge east, raised by 30 degrees; the field dips 63 degrees below north.
		send(magnetometer, -20, -20, -34.641);
		assertEquals("the bearing waits for gravity", "0°", bearingText());
		// Gravity of 9.81 tipped 30 degrees towards +y: 9.81 * sin 30 = 4.905 and 9.81 * cos 30 =
		// 8.496.
		send(accelerometer, 0, 4.905, 8.496);
		assertEquals("90°", bearingText());
	}

	@Test
	public void eachModeMovesTheNeedleTowardsTheTarget() {
		// "unknown" is not one of the listed modes; the test expects it to leave the needle at 0
		// even after 20s.
		for (String mode : new String[] { "raw", "smooth", "realistic", "dampened", "unknown" }) {
			startFlat(mode);
			send(magnetometer, -20, 0, -40);
			// After 100ms raw must already show 90, while each animated mode must be partway:
			// above 0.01 and below 80.
			frames(100);
			double early = compassView().getBearing();
			// 20s later each animated mode must have settled within 3 degrees of 90.
			frames(20000);
			double late = compassView().getBearing();
			switch (mode) {
				case "raw":
					assertEquals(90, early, 0.01);
					break;
				case "unknown":
					assertEquals(0, late, 0.01);
					break;
				default:
					assertTrue(mode + " " + early, early > 0.01 && early < 80);
					assertEquals(mode, 90, late, 3);
			}
			// Ends each screen before the next pass starts a fresh one on the same sensor manager.
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void scaleSettingSpeedsTheNeedle() {
		double[] progress = new double[2];
		for (int scale = 0; scale < 2; scale++) {
			startFlat("smooth");
			// Written after start, so the open screen takes the new scale; 0 and 8 are the ends of
			// the setting's range, which SettingsActivityTest checks.
			preferences.edit().putInt("behavior_scale", scale * 8).commit();
			send(magnetometer, -20, 0, -40);
			frames(300);
			progress[scale] = compassView().getBearing();
			controller.pause().stop().destroy();
		}
		// After 300ms the needle at scale 8 must be more than 5 degrees further round than at
		// scale 0.
		assertTrue(progress[0] + " " + progress[1], progress[1] > progress[0] + 5);
	}

	@Test
	public void poorAccuracyOpensCalibrationOncePerSpell() {
		CompassActivity activity = start();
		// Low accuracy starts CalibrateActivity; the test then opens it from that intent, checks
		// its text and that Back finishes it.
		accuracy(SensorManager.SENSOR_STATUS_ACCURACY_LOW);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(CalibrateActivity.class.getName(), intent.getComponent().getClassName());
		CalibrateActivity calibration = Robolectric.buildActivity(CalibrateActivity.class, intent).setup().get();
		TextView text = (TextView) ((ViewGroup) calibration.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(text.getText().toString().contains("figure eight"));
		calibration.onBackPressed();
		assertTrue(calibration.isFinishing());
		// Unreliable is still poor, so within the same spell no second screen opens.
		accuracy(SensorManager.SENSOR_STATUS_UNRELIABLE);
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The spell outlives a recreation.
		recreate();
		activity = controller.get();
		accuracy(SensorManager.SENSOR_STATUS_ACCURACY_LOW);
		assertNull(shadowOf(activity).getNextStartedActivity());

		// High accuracy ends the spell, and the next poor report, here no contact, opens the
		// calibration screen again.
		accuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
		accuracy(SensorManager.SENSOR_STATUS_NO_CONTACT);
		assertEquals(CalibrateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// With the warning setting off, even a new spell after high accuracy opens nothing.
		preferences.edit().putBoolean("advanced_accuracy_warning", false).commit();
		accuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
		accuracy(SensorManager.SENSOR_STATUS_ACCURACY_LOW);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void buttonsOpenSettingsAndDonate() {
		CompassActivity activity = start();
		activity.findViewById(R.id.settings).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.donate).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(activity.getString(R.string.donate_url), intent.getDataString());
	}

	@Test
	public void settingsHideAndShowViewsAndSetTheBackground() {
		preferences.edit().putBoolean("appearance_show_bearing", false).putBoolean("donate_show_button", false).commit();
		CompassActivity activity = start();
		// Both keys are read at start; the later writes show the open screen follows them both
		// ways.
		assertEquals(View.GONE, activity.findViewById(R.id.bearing).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.donate).getVisibility());

		preferences.edit().putBoolean("appearance_show_bearing", true).putBoolean("donate_show_button", true).commit();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bearing).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.donate).getVisibility());
		preferences.edit().putBoolean("donate_show_button", false).commit();
		assertEquals(View.GONE, activity.findViewById(R.id.donate).getVisibility());

		// The default background index 0 is opaque black; index 5 gives 0xFFBFBFBF, the colour
		// SettingsActivityTest expects in the background row too.
		assertEquals(0xFF000000, ((ColorDrawable) activity.findViewById(R.id.background).getBackground()).getColor());
		preferences.edit().putInt("appearance_background", 5).commit();
		assertEquals(0xFFBFBFBF, ((ColorDrawable) activity.findViewById(R.id.background).getBackground()).getColor());
	}

	@Test
	public void recreationKeepsTheBearing() {
		startFlat("raw");
		// After recreation the bearing must show 90 with no new reading sent.
		send(magnetometer, -20, 0, -40);
		frames(50);
		recreate();
		assertEquals("90°", bearingText());
		assertEquals(90, compassView().getBearing(), 0.01);
	}

	/** Draws the compass once its colourised layers are made, and returns the colours at the points. */
	private int[] draw(int[][] points) throws InterruptedException {
		CompassView view = compassView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		int cx = view.getWidth() / 2;
		int cy = view.getHeight() / 2;
		// Redraws every 20ms, at most 200 times, until the centre pixel is no longer fully
		// transparent; if it never changes, the last drawing is sampled anyway.
		for (int tries = 0; tries < 200 && bitmap.getPixel(cx, cy) == 0; tries++) {
			Thread.sleep(20);
			view.draw(new Canvas(bitmap));
		}
		int radius = Math.min(view.getWidth(), view.getHeight()) / 2;
		int[] colors = new int[points.length];
		for (int i = 0; i < points.length; i++)
			colors[i] = bitmap.getPixel(cx + points[i][0] * radius / 64, cy + points[i][1] * radius / 64) & 0xFFFFFF;
		return colors;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void compassViewDrawsTheChosenThemeAndColours() throws InterruptedException {
		startFlat("raw");
		// Bearing 45: the field lies along (-1, 1).
		send(magnetometer, -20, 20, -40);
		frames(50);
		// In layer image units from the centre: the heading mark at the top, the needle 32 above the
		// centre turned 45 degrees clockwise, the marker 40 below the centre turned 45 degrees the
		// other way, and the dial.
		int[][] points = { { 0, -56 }, { 23, -23 }, { 28, 28 }, { -28, 28 }, { -10, 10 } };
		int dial = 0xE8E4D0;
		int marker = 0x202060;
		// The theme's default colours: red needle, green heading mark.
		assertArrayEquals(new int[] { 0x00FF00, 0xFF0000, marker, dial, dial }, draw(points));

		// A stored needle colour (blue: base 15, variant 6); the mark keeps its default.
		preferences.edit().putString("appearance_colors", Integer.toString(15 << 8 | 6)).commit();
		assertArrayEquals(new int[] { 0x00FF00, 0x0000FF, marker, dial, dial }, draw(points));

		// The simple theme: only the dial and the marker, turning north-up.
		preferences.edit().putString("appearance_theme", "simple").commit();
		// Switching theme applies without a restart: the first three points now show the dial, and
		// the marker is found at (-28, 28) instead of (28, 28).
		assertArrayEquals(new int[] { dial, dial, dial, marker, dial }, draw(points));
	}
}
