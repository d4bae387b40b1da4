package com.caltavex.livesubcountandroid;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric, the app's host here, cannot start embedded activities (its ActivityThread lacks
 * startActivityNow's services). This shadow starts them through Robolectric's own controllers, the
 * way the platform's LocalActivityManager does: created once per id, the shown one resumed and the
 * one it replaces paused.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {

	private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
	private ActivityController<? extends Activity> current;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> controller = started.get(id);
		if (controller == current && controller != null) {
			return controller.get().getWindow();
		}
		if (current != null) {
			current.pause();
		}
		if (controller == null) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screen = (Class<? extends Activity>) classOf(intent);
			controller = Robolectric.buildActivity(screen, intent).create().start().postCreate(null).resume();
			started.put(id, controller);
		} else {
			controller.resume();
		}
		current = controller;
		return controller.get().getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current == null ? null : current.get();
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> controller = started.get(id);
		return controller == null ? null : controller.get();
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
