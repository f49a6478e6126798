package com.melletro.re;

import java.util.HashMap;

/**
 * An editing window shown in the editor's con container.
 */
public interface Window{
	void show(HashMap<String,Object> param);
}
