/*
 * Inflates the content layout and hands the new view to the hosting activity before returning it.
 */
package com.valdatec.app.ui.support;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdatec.app.R;

/**
 * 主界面内容区域，视图创建后交给所在Activity加载对应页面
 */
public class PlanetFragment extends Fragment {

	/** 所在Activity需实现此接口 */
	public interface OnViewCreatedListener {
		View onViewCreated(View view);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated with attachToRoot false. The host activity must implement
		// OnViewCreatedListener, or the cast on the next line throws ClassCastException.
		View view = inflater.inflate(R.layout.fragment_planet, container, false);
		((OnViewCreatedListener) getActivity()).onViewCreated(view);
		return view;
	}
}
