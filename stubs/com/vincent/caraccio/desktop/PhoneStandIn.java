package com.vincent.caraccio.desktop;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputProcessor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Stand-in for the phone's keys, accelerometer and vibrator, which the desktop backend lacks. Escape
 * is the BACK key and M the MENU key; while an arrow key is held the phone is tilted that way; a
 * vibration is logged. Every other Input call goes to the desktop backend's own input unchanged.
 */
public class PhoneStandIn implements InvocationHandler {

	private static final float GRAVITY = 9.81f;

	private final Input desktopInput;
	private final InputProcessor gameProcessor;

	private PhoneStandIn(Input desktopInput, InputProcessor gameProcessor) {
		this.desktopInput = desktopInput;
		this.gameProcessor = gameProcessor;
	}

	/**
	 * Wraps Gdx.input and the game's input processor. Call it on the game's thread after create().
	 */
	public static void install() {
		PhoneStandIn handler = new PhoneStandIn(Gdx.input, Gdx.input.getInputProcessor());
		ClassLoader loader = PhoneStandIn.class.getClassLoader();
		Gdx.input.setInputProcessor((InputProcessor) Proxy.newProxyInstance(loader, new Class<?>[] { InputProcessor.class }, handler));
		Gdx.input = (Input) Proxy.newProxyInstance(loader, new Class<?>[] { Input.class }, handler);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		if (name.equals("getAccelerometerX")) {
			return tilt(Keys.LEFT, Keys.RIGHT);
		}
		if (name.equals("getAccelerometerY")) {
			return tilt(Keys.UP, Keys.DOWN);
		}
		if (name.equals("vibrate") && args.length == 1) {
			Gdx.app.log("Vibrator", "vibrate " + args[0] + " ms");
			return null;
		}
		try {
			if (proxy instanceof InputProcessor) {
				if (name.equals("keyDown") || name.equals("keyUp")) {
					args[0] = phoneKey((Integer) args[0]);
				}
				return method.invoke(gameProcessor, args);
			}
			return method.invoke(desktopInput, args);
		}
		catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private float tilt(int positiveKey, int negativeKey) {
		if (desktopInput.isKeyPressed(positiveKey)) {
			return GRAVITY;
		}
		return desktopInput.isKeyPressed(negativeKey) ? -GRAVITY : 0f;
	}

	private static int phoneKey(int keyCode) {
		if (keyCode == Keys.ESCAPE) {
			return Keys.BACK;
		}
		return keyCode == Keys.M ? Keys.MENU : keyCode;
	}
}
