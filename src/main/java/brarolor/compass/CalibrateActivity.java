package brarolor.compass;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Tells how to calibrate the magnetometer. CompassActivity opens it when the accuracy is poor;
 * Back closes it.
 */
public class CalibrateActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_calibrate);
	}
}
