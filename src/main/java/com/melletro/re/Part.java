package com.melletro.re;

import java.util.ArrayList;

/**
 * One part of the model and the boxes it holds.
 */
public class Part{
	/**
	 * In the order of the part labels the Pos window offers.
	 */
	public enum Type{head, body, hat, leftArm, rightArm, leftLeg, rightLeg}

	public final Type type;
	public final ArrayList<Box> boxs = new ArrayList<Box>();

	public Part(Type type){
		this.type = type;
	}

	/**
	 * The box keeps its index unless another box of this part has it; it then gets one past the
	 * largest, so that Box.id names each box's textures apart.
	 */
	public void add(Box b){
		int max = -1;
		boolean taken = false;
		for(Box o : boxs){
			max = Math.max(max, o.index);
			taken |= o.index == b.index;
		}
		if(taken) b.index = max + 1;
		b.parent = type;
		boxs.add(b);
	}

	public void remove(Box b){
		boxs.remove(b);
	}
}
