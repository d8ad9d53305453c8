/*
 * Gives list entities two View references, marked Transient so xUtils does not store them as
 * columns.
 */
package com.dalvotor.yellowpages.entity;

import android.view.View;

import com.lidroid.xutils.db.annotation.Transient;

public class SlideViewBaseEntity {
	@Transient
	public View slidView;
	@Transient
	public View rightView;
}
