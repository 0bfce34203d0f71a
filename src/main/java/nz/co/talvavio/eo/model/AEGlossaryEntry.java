/*
 * One glossary term with its definition and section, mapped from JSON, plus a case-insensitive
 * text match.
 */
package nz.co.talvavio.eo.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class AEGlossaryEntry implements Serializable
{
	@JsonProperty("Term")
	public String Name;
	
	@JsonProperty("Definition")
	public String Definition;

	@JsonProperty("Section")
	public String Section;

	/**
	 * A missing definition is skipped, but a null name or text throws.
	 */
	public boolean contains(String text){
		text = text.toLowerCase();

		return (this.Definition != null && this.Definition.toLowerCase().contains(text)) || this.Name.toLowerCase().contains(text);

	}
	
}
