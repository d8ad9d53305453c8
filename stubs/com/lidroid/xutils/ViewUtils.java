package com.lidroid.xutils;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.lidroid.xutils.view.annotation.event.OnTouch;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for xUtils 2 ViewUtils: fills @ViewInject fields and binds @OnClick, @OnItemClick and
 * @OnTouch methods (any visibility, superclasses too) of a handler to the views found by id.
 */
public class ViewUtils {

	private interface Finder {
		View find(int id);
	}

	private ViewUtils() {
	}

	/** Looks views up through activity.findViewById, so an override of it is honoured. */
	public static void inject(final Activity activity) {
		// xUtils 2 also sets an @ContentView layout and fills @ResInject fields during inject;
		// this stub does neither.
		inject(activity, new Finder() {
			@Override
			public View find(int id) {
				return activity.findViewById(id);
			}
		});
	}

	/** Looks views up under the given view (fragments, view holders, dialogs, popups). */
	public static void inject(Object handler, final View view) {
		inject(handler, new Finder() {
			@Override
			public View find(int id) {
				return view.findViewById(id);
			}
		});
	}

	private static void inject(final Object handler, Finder finder) {
		// Superclasses first, so a subclass binding of the same id wins.
		List<Class<?>> types = new ArrayList<Class<?>>();
		for (Class<?> c = handler.getClass(); c != null && !isFramework(c); c = c.getSuperclass()) {
			types.add(0, c);
		}
		for (Class<?> type : types) {
			for (Field field : type.getDeclaredFields()) {
				ViewInject vi = field.getAnnotation(ViewInject.class);
				View v = vi == null ? null : finder.find(vi.value());
				if (v != null) {
					try {
						field.setAccessible(true);
						field.set(handler, v);
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
			}
			for (final Method m : type.getDeclaredMethods()) {
				OnClick click = m.getAnnotation(OnClick.class);
				for (int id : click == null ? new int[0] : click.value()) {
					View v = finder.find(id);
					if (v != null) {
						v.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								invoke(m, handler, view);
							}
						});
					}
				}
				OnItemClick item = m.getAnnotation(OnItemClick.class);
				for (int id : item == null ? new int[0] : item.value()) {
					View v = finder.find(id);
					if (v instanceof AdapterView) {
						((AdapterView<?>) v).setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
								invoke(m, handler, parent, view, position, rowId);
							}
						});
					}
				}
				OnTouch touch = m.getAnnotation(OnTouch.class);
				for (int id : touch == null ? new int[0] : touch.value()) {
					View v = finder.find(id);
					if (v != null) {
						v.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View view, MotionEvent event) {
								return Boolean.TRUE.equals(invoke(m, handler, view, event));
							}
						});
					}
				}
			}
		}
	}

	private static boolean isFramework(Class<?> c) {
		String n = c.getName();
		return n.startsWith("android.") || n.startsWith("java.") || n.startsWith("javax.");
	}

	private static Object invoke(Method m, Object handler, Object... args) {
		try {
			m.setAccessible(true);
			return m.invoke(handler, args);
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			}
			if (t instanceof Error) {
				throw (Error) t;
			}
			throw new RuntimeException(t);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
