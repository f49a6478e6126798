package com.melletro.re.gl;

import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Test stand-in for the device's OpenGL: GL20 and GL10 proxies that draw nothing. glCreate* and
 * glGen* hand out new ids, shaders compile and programs link, and every other call answers 0,
 * false or null, which is enough for libGDX's meshes, textures and ModelBatch to run.
 */
public class GLStandIn implements InvocationHandler {
	private int ids;

	public static GL20 gl20() {
		return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class}, new GLStandIn());
	}

	public static GL10 gl10() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, new GLStandIn());
	}

	@Override
	public Object invoke(Object proxy, Method m, Object[] args) {
		String name = m.getName();
		Class<?> r = m.getReturnType();
		if (name.equals("glGetIntegerv") && (Integer) args[0] == GL20.GL_MAX_TEXTURE_IMAGE_UNITS) {
			((IntBuffer) args[1]).put(0, 16);
		} else if ((name.equals("glGetShaderiv") || name.equals("glGetProgramiv"))
				&& ((Integer) args[1] == GL20.GL_COMPILE_STATUS || (Integer) args[1] == GL20.GL_LINK_STATUS)) {
			((IntBuffer) args[2]).put(0, 1);
		} else if (r == int.class && (name.startsWith("glCreate") || name.startsWith("glGen"))) {
			return ++ids;
		}
		if (name.equals("hashCode")) return System.identityHashCode(proxy);
		if (name.equals("equals")) return proxy == args[0];
		if (r == int.class) return 0;
		if (r == boolean.class) return false;
		if (r == float.class) return 0f;
		if (r == long.class) return 0L;
		return r == String.class ? "" : null;
	}
}
