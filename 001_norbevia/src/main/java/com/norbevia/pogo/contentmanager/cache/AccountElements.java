/*
 * Wraps an account item's child elements as a list of strings, with a shared NULL instance used
 * before any elements are parsed.
 */
package com.norbevia.pogo.contentmanager.cache;

import java.util.List;

/**
 * The child elements of an account item, kept as strings.
 */
public class AccountElements extends CacheElement
{

  public static final AccountElements NULL = new NullAccountElements();
	private final List<String> elements;

	public AccountElements(List<String> elements)
	{
		this.elements = elements;
	}

	public List<String> getElements()
	{
		return elements;
	}

	public boolean isNull()
	{
		return false;
	}

	/**
	 * Replaces each string in place, so the list must support set.
	 */
	public void intern()
	{
		for (int i = 0; i < elements.size(); ++i)
			elements.set(i, intern(elements.get(i)));
	}

	@Override
	public String toString()
	{
		return new StringBuilder(getClassName()).append('(').append(elements.size()).append(" elements)").toString();
	}
}
