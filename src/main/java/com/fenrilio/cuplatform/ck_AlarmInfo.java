/*
 * Plain data holder for one alarm record: a device id, six sensor readings and an alarm time.
 */
package com.fenrilio.cuplatform;

public class ck_AlarmInfo  {
	
	public ck_AlarmInfo ()
    {

    }

	public int devid; 
	public float airtemp; 
	public float airhumi; 
	public float soilhumi; 
	public float soiltemp; 
	public float CO2density;
	public float illuminance;
	public int alarmtime;
}
