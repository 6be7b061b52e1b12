package com.soldaza.launcher.gui;

import java.awt.Color;

/**
 * Shared launcher colours. TITLE_LINE is the dark bar behind the BookSelection section titles.
 */
public class Colors {

	/**
	 * The general color for backgrounds.
	 */
	public static final Color BACKGROUND_COLOR = new Color(240, 240, 240);
	
	public static final Color BACKGROUND_GREEN = new Color(69, 193, 92);
	
	public static final Color BACKGROUND_YELLOW = new Color(255, 204, 0);
	
	public static final Color BACKGROUND_RED = new Color(214, 65, 54);
	
	/**
	 * The color that is used for title lines.
	 */
	public static final Color TITLE_LINE = new Color(33, 33, 33);
}
