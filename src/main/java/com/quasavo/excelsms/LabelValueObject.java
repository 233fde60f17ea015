/*
 * Holds a serializable pair of strings: a label and a value.
 */
package com.quasavo.excelsms;

import java.io.Serializable;

public class LabelValueObject implements Serializable {
	public String label;
	public String value;
}
