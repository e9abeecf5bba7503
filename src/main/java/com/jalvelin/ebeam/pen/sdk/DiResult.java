package com.jalvelin.ebeam.pen.sdk;

class DiResult
{
	public String prefix = "";
	public String suffix = "";
	public int count = 0;
	public String name = "";
	
	/**
	 * name is built once here and does not follow later changes to prefix or suffix.
	 */
	DiResult(String prefix,String suffix, int count){
		this.prefix = prefix;
		this.suffix = suffix;
		this.count = count;
		this.name = this.prefix + this.suffix;
	}
}
