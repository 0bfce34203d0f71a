/*
 * Holds a versioned list of glossary entries that Jackson fills from the Version and Items keys.
 */
package nz.co.talvavio.eo.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class AEGlossary implements Serializable
{

	@JsonProperty("Version")
	public Integer Version;
	
	@JsonProperty("Items")
	public List<AEGlossaryEntry> Entries;
}
