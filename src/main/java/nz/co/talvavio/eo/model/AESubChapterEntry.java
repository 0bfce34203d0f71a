package nz.co.talvavio.eo.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * A chapter topic entry. 
 */
public class AESubChapterEntry implements Serializable
{
	/**
	 * Name of the chapter topic
	 */
	@JsonProperty("Name")
	public String Name;

    /**
     * Color is kept as the raw JSON string.
     */
    @JsonProperty("Color")
    public String Color;

	/**
	 * Chapter topic ID.
	 */
	@JsonProperty("Slug")
	public String Slug;

    /**
     * Unlike AEChapterEntry.Index, which is text, this Index is numeric.
     */
    @JsonProperty("Index")
    public Integer Index;

	/**
	 * Chapter entries within this sub chapter.
	 */
	@JsonProperty("Items")
	public List<AEChapterEntry> Chapters;
	

}
