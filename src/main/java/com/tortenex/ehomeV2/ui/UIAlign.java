/*
 * Horizontal placement that HelperGUI maps to Layout alignments for text.
 */
package com.tortenex.ehomeV2.ui;

public enum UIAlign
{
	Left,
	Center,
	Right
}
