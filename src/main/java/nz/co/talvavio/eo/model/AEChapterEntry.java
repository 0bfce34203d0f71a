package nz.co.talvavio.eo.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * A chapter topic entry. 
 */
public class AEChapterEntry implements Serializable
{
	/**
	 * Name of the chapter topic
	 */
	@JsonProperty("Name")
	public String Name;

	/**
	 * Page number on which chapter topic is listed in the original manual.
	 */
	@JsonProperty("Page")
	public Integer Page;

	/**
	 * Chapter topic ID.
	 */
	@JsonProperty("Slug")
	public String Slug;

	/**
	 * SubSections.
	 */	
	@JsonProperty("SubSections")
	public List<AESubChapterEntry> SubChapters;
	
	/**
	 * A text code such as a section index, shown as "Index - Name" in titles and matched against
	 * section strings.
	 */
	@JsonProperty("Index")
	public String Index;

}
