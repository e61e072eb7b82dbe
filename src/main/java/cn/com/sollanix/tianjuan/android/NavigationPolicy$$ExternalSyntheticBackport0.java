/*
 * Declares an empty public final class with no members.
 */
package cn.com.sollanix.tianjuan.android;

public final class NavigationPolicy$$ExternalSyntheticBackport0 {}
