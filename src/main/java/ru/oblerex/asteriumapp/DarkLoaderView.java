/*
 * LoaderView variant that differs only in its layout: the base constructors call getLayoutId,
 * which here returns the dark loader layout.
 */
package ru.oblerex.asteriumapp;

import android.content.Context;
import android.util.AttributeSet;

import ru.umka.umkaapp.R;

public class DarkLoaderView extends LoaderView {

	public DarkLoaderView(Context context) {
		super(context);
	}

	public DarkLoaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DarkLoaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.dark_loader_view;
	}

}
