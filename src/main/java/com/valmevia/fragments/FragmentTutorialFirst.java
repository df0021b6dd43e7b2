/*
 * Inflates the first tutorial page from fragment_tutorial_first without attaching it, since the
 * fragment manager adds the returned view itself.
 */
package com.valmevia.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valmevia.player.R;

/**
 * Primera pagina del tutorial
 */
public class FragmentTutorialFirst extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tutorial_first, container, false);
	}
}
