package ru.oblerex.asteriumapp;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ru.umka.umkaapp.R;

/**
 * Frame that inflates the layout from getLayoutId into itself; subclasses override getLayoutId to
 * change the look.
 */
public class LoaderView extends FrameLayout {

	public LoaderView(Context context) {
		super(context);
		initView(null, 0);
	}

	public LoaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(attrs, 0);
	}

	public LoaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(attrs, defStyle);
	}

	private void initView(@SuppressWarnings("UnusedParameters") AttributeSet attrs, @SuppressWarnings("UnusedParameters") int defStyle) {
		// getLayoutId is called from the constructor, so overrides must not rely on subclass fields,
		// which are not yet set.
		inflate(getContext(), getLayoutId(), this);
		afterInflate();
	}

	private void afterInflate() {
	}

	protected int getLayoutId() {
		return R.layout.loader_view;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
}
