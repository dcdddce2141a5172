/*
 * Builds the backend configuration and starts BubblePopMain in an LwjglApplication, then posts
 * PhoneStandIn.install() to that application rather than calling it here, because install wraps
 * the input processor the game itself sets up.
 */
package com.vincent.caraccio.desktop;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.vincent.caraccio.BubblePopMain;

/**
 * Starts the game in a 480x800 window, portrait like the phone, on libGDX's desktop backend.
 */
public class DesktopLauncher {

	public static void main(String[] args) {
		LwjglApplicationConfiguration config = new LwjglApplicationConfiguration();
		config.title = "Bubble Pop";
		config.width = 480;
		config.height = 800;
		// The constructor sets Gdx.app and runs the game's loop on its own thread, so the post
		// below has an application to go to.
		new LwjglApplication(new BubblePopMain(), config);
		
		// Runs on the game's thread after create(), once the game has set its input processor.
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				PhoneStandIn.install();
			}
		});
	}
}
