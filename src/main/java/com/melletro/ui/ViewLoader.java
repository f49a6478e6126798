package com.melletro.ui;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Fills an activity's @VID fields with its views and calls its @VBindClick and @VOnClick methods
 * when their views are clicked. Call it after setContentView.
 */
public class ViewLoader {
    public static void load(Activity a) {
        for (Field f : a.getClass().getDeclaredFields()) {
            VID vid = f.getAnnotation(VID.class);
            if (vid == null) continue;
            f.setAccessible(true);
            try {
                f.set(a, a.findViewById(vid.value()));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        for (Method m : a.getClass().getDeclaredMethods()) {
            VBindClick bind = m.getAnnotation(VBindClick.class);
            VOnClick on = m.getAnnotation(VOnClick.class);
            if (bind == null && on == null) continue;
            int id = bind != null ? bind.value() : a.getResources().getIdentifier(on.value(), "id", a.getPackageName());
            m.setAccessible(true);
            a.findViewById(id).setOnClickListener(new MethodClickListener(a, m));
        }
    }

    /**
     * Calls the method with no argument, or with the clicked view when it takes one.
     */
    static class MethodClickListener implements View.OnClickListener {
        private final Activity target;
        private final Method method;

        MethodClickListener(Activity target, Method method) {
            this.target = target;
            this.method = method;
        }

        @Override
        public void onClick(View v) {
            try {
                if (method.getParameterTypes().length == 0) method.invoke(target);
                else method.invoke(target, v);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            }
        }
    }
}
