package com.norlerix.model;

import java.io.Serializable;

/**
 * 实体基类: the Serializable base of the models kept by ObjectSerializeHelper and passed as extras.
 */
public class Entity implements Serializable {

	/**
	 * Fixed so subclasses' serialized forms stay compatible when this class changes.
	 */
	private static final long serialVersionUID = 1L;
}
