package com.seltefen.delta;

/**
 * The names under which the code reaches its resource holders. Each holder is the app.res class that
 * holds that type of resource; the build flags are read from app.res.BuildInfo, so a release build
 * stays a release build.
 */
public final class AppResources {

	public abstract static class ViewIds extends app.res.ViewIds {}
	public abstract static class IdRes extends app.res.ViewIds {}
	public abstract static class Ids extends app.res.ViewIds {}

	public abstract static class DrawableResources extends app.res.DrawableResources {}
	public abstract static class Drawables extends app.res.DrawableResources {}
	public abstract static class DrawableRes extends app.res.DrawableResources {
		/** Stamp shown when the card's stamp image has no drawable of its name. */
		public static final int defaultStamp = app.res.R.drawable.defaultStamp;
	}

	public abstract static class TextResourceIds extends app.res.TextResourceIds {}
	public abstract static class StyleRes extends app.res.TextResourceIds {}
	public abstract static class Styles extends app.res.TextResourceIds {}

	public abstract static class LayoutRes extends app.res.LayoutRes {}
	public abstract static class Layouts extends app.res.LayoutRes {}
	public abstract static class layout extends app.res.LayoutRes {}

	public abstract static class StringRes extends app.res.StringRes {}
	public abstract static class AnimRes extends app.res.AnimRes {}
	public abstract static class Anims extends app.res.AnimRes {}
	public abstract static class ColorRes extends app.res.ColorRes {}
	public abstract static class DimenRes extends app.res.DimenRes {}
	public abstract static class Dimens extends app.res.DimenRes {}

	public abstract static class BuildInfo {
		public static final Boolean RELEASE = app.res.BuildInfo.RELEASE;
	}
	public abstract static class BuildFlags extends BuildInfo {}
	public abstract static class BuildConfig extends BuildInfo {}

	private AppResources() {}
}
