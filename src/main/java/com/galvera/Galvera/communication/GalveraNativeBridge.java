package com.galvera.Galvera.communication;

import com.galvera.Galvera.device.DeviceInfo;
import com.galvera.Galvera.device.DeviceLog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * The values the game and the SDK share, and the calls into the game's host class, which the game
 * registers with registerHost. A call runs the host's public static method of that name and
 * argument count; with no host, or no such method, calls answer false or 0 and do nothing.
 */
public final class GalveraNativeBridge
{
	private static final HashMap<String, Object> values = new HashMap<String, Object>();
	private static Class<?> host;

	/**
	 * Registering a host means the game's native layer is up, so the device turns READY.
	 */
	public static void registerHost(Class<?> hostClass)
	{
		host = hostClass;
		// Registering null sets NOT_READY, and isReadyForRecording then answers false.
		DeviceInfo.state = hostClass != null ? DeviceInfo.RecordingStatus.READY : DeviceInfo.RecordingStatus.NOT_READY;
	}

	public static boolean isReadyForRecording()
	{
		return host != null && DeviceInfo.state == DeviceInfo.RecordingStatus.READY;
	}

	public static synchronized void setBoolean(String key, boolean value)
	{
		values.put(key, value);
	}

	public static synchronized boolean getBoolean(String key, boolean def)
	{
		Object value = values.get(key);
		return value instanceof Boolean ? (Boolean) value : def;
	}

	public static synchronized void setInt(String key, int value)
	{
		values.put(key, value);
	}

	public static synchronized int getInt(String key, int def)
	{
		Object value = values.get(key);
		return value instanceof Integer ? (Integer) value : def;
	}

	public static synchronized void setFloatArray(String key, float[] value)
	{
		// Cloned so later writes to the caller's array do not change the stored value.
		values.put(key, value.clone());
	}

	/**
	 * Copies the stored array into out; out is left as it is when nothing is stored.
	 */
	public static synchronized void getFloatArray(String key, float[] out)
	{
		Object value = values.get(key);
		if (value instanceof float[])
		{
			float[] stored = (float[]) value;
			// Copies the shorter length: stored 4 values and out of 3 fill all of out, while out
			// of 5 keeps its last element.
			System.arraycopy(stored, 0, out, 0, Math.min(stored.length, out.length));
		}
	}

	public static boolean callStaticBooleanMethod(boolean flag, String method, Object... args)
	{
		Object result = call(method, args);
		// Anything but Boolean true, including null when there is no host, gives false.
		return result instanceof Boolean && (Boolean) result;
	}

	public static int callStaticIntMethod(boolean flag, String method, Object... args)
	{
		Object result = call(method, args);
		return result instanceof Integer ? (Integer) result : 0;
	}

	public static void callStaticVoidMethod(boolean flag, boolean flag2, String method, Object... args)
	{
		call(method, args);
	}

	private static Object call(String name, Object[] args)
	{
		// host is read once, so a registerHost during the call does not switch the target partway.
		Class<?> target = host;
		if (target == null)
		{
			return null;
		}
		// The first public static method with this name and argument count is called, including
		// inherited ones. Parameter types are not checked, so a mismatch fails in invoke and is
		// logged.
		for (Method method : target.getMethods())
		{
			if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers()) && method.getParameterTypes().length == args.length)
			{
				try
				{
					return method.invoke(null, args);
				}
				catch (Exception e)
				{
					// An exception thrown inside the host method is also caught here, and the call
					// answers null.
					DeviceLog.error("Host call " + name + " failed: " + e);
					return null;
				}
			}
		}
		return null;
	}
}
