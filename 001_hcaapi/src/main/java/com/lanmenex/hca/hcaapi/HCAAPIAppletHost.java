package com.lanmenex.hca.hcaapi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Does a page's part for HCAAPIApplet where no browser can run it: creates the applet, calls
 * init(), then reads lines "MethodName arg1 arg2 ..." from standard input and calls the applet's
 * public method of that name with int and String arguments, as a page's script would. An argument
 * in double quotes may hold spaces; a bare null passes null. Prints the result (an array element
 * by element) and GetErrorCode(); calls destroy() at the end of input.
 */
public class HCAAPIAppletHost {
	private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	public static void main(String[] args) throws Exception {
		HCAAPIApplet applet = new HCAAPIApplet();
		applet.init();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			List words = new ArrayList();
			Matcher m = TOKEN.matcher(line);
			while (m.find()) {
				words.add(m.group(1) != null ? m.group(1) : m.group(2).equals("null") ? null : m.group(2));
			}
			if (words.isEmpty()) {
				continue;
			}
			try {
				call(applet, (String) words.get(0), words.subList(1, words.size()));
			} catch (Exception e) {
				System.out.println("error: " + (e instanceof InvocationTargetException ? e.getCause() : e));
			}
		}
		applet.destroy();
	}

	private static void call(HCAAPIApplet applet, String name, List words) throws Exception {
		Method[] methods = HCAAPIApplet.class.getMethods();
		for (int i = 0; i < methods.length; i++) {
			Class[] types = methods[i].getParameterTypes();
			if (!methods[i].getName().equals(name) || types.length != words.size()) {
				continue;
			}
			Object[] values = new Object[types.length];
			for (int j = 0; j < types.length; j++) {
				String w = (String) words.get(j);
				values[j] = types[j] == int.class ? (Object) Integer.valueOf(w) : w;
			}
			Object result = methods[i].invoke(applet, values);
			if (result instanceof Object[]) {
				Object[] array = (Object[]) result;
				for (int j = 0; j < array.length; j++) {
					System.out.println("[" + j + "] " + array[j]);
				}
			} else {
				System.out.println(result);
			}
			System.out.println("ErrorCode=" + applet.GetErrorCode());
			return;
		}
		System.out.println("error: no method " + name + " taking " + words.size() + " arguments");
	}
}
