/*
 * Contract for keyed string storage whose valid keys come from an enum, with lookup of each key's
 * position.
 */
package com.cylarel.goAdfun.network.vo.response;

interface BasicDataInterface 
{
	public void setValue(String Keyword, String Value);
	public Enum[] getElementList();
	public int getElementIndex(String elementName);
	public String getValue(String elementName);
}
