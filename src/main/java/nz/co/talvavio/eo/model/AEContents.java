/*
 * Holds the table of contents parsed by Jackson and maps between zero-based view pages, chapter
 * titles, section indexes, slugs and annotation URLs. Entries nest three deep: chapters, their
 * subchapters, and the entries inside those, each with a one-based page number, so lookups add or
 * subtract one. The Common Eye Conditions chapter is fetched by its list position in Chapters, and
 * the section lookups walk only its entries.
 */
package nz.co.talvavio.eo.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import nz.co.talvavio.core.AEConstants;

public class AEContents implements Serializable
{
	@JsonProperty("Version")
	public Integer Version;

	@JsonProperty("Items")
	public List<AEChapterEntry> Chapters;

	public String getTitleForPage(int pageNo) {
		// Title of the last chapter that starts before the page
		String title = "";
		try {
			// Pages are stored one-based, while callers pass zero-based indexes; the first four
			// pages all get a fixed title.
			int tempPageNo = pageNo+1;
			if (tempPageNo > 4) {
				// The walk relies on Chapters being in ascending page order: the first chapter
				// starting after the page ends the walk with the last title found, e.g. page 9
				// with chapters at 5 and 12 gives the chapter at 5.
				for (AEChapterEntry chapter : Chapters) {
					if (tempPageNo == chapter.Page) {
						String chapterTitle = chapter.Name;
						
						//
						// Title override for page 30
						//
						if (tempPageNo == 30) {
							chapterTitle = "1-1 - Chemical Injury";
						}
                       
                        //
                        // Title override for page 22
                        //
                        if (tempPageNo == 22) {
                            chapterTitle = "Acute Red Eye";
                        }
						
						return chapterTitle;				
					}
					else if (tempPageNo >= chapter.Page) {
						
						if (tempPageNo > chapter.Page) {
							
							title = chapter.Name;
							
							if (title.equals(AEConstants.FLOWCHARTS_NAME)) {
								// Inside flowcharts only an entry starting exactly on the page
								// replaces the chapter name.
								for (AESubChapterEntry subchapter: chapter.SubChapters) {
									for (AEChapterEntry subsubchapter : subchapter.Chapters) {
										if (tempPageNo == subsubchapter.Page) {
											title = subsubchapter.Name;
											break;
										}
									}
								}
							}
							
							
							if (title.equals(AEConstants.COMMON_EYE_CONDITIONS_NAME)) {
								// Keeps the last entry that starts before the page, so with
								// entries at 40 and 44 page 42 shows the one at 40; the break
								// leaves only the current subchapter's list.
								for (AESubChapterEntry subchapter: chapter.SubChapters) {
									for (AEChapterEntry subsubchapter : subchapter.Chapters) {
										if (tempPageNo == subsubchapter.Page) {
											title = subsubchapter.Index + " - " + subsubchapter.Name;
											break;
										}
										else if (tempPageNo < subsubchapter.Page) {
											break;
										}
										else {
											if (tempPageNo > subsubchapter.Page) {
												title = subsubchapter.Index + " - " + subsubchapter.Name;
											}
										}
									}
								}
							}
						}
					}					
					else {

						return title;
					}
				}				
			}
			else {
				return "The Auckland Eye Manual";
			}	
		}
		catch (NullPointerException e) {

			// A null name, page or list anywhere in the tree yields null instead of a title.
			return null;
		}
		return title;
	}

	/**
	 * Returns the zero-based page of the matching section, e.g. stored page 41 gives 40, or -1
	 * when no entry matches.
	 */
	public int getPageFromSection(String section) {
		AEChapterEntry commonEyeConditionsChapter = this.Chapters.get(AEConstants.COMMON_EYE_CONDITIONS_ID);
		for(AESubChapterEntry sub : commonEyeConditionsChapter.SubChapters) {
			for(AEChapterEntry cec : sub.Chapters) {
				if (cec.Index.equals( section)) {
					return cec.Page - 1;
				}
			}
		}		
		return -1;
	}

	/**
	 * Returns null both when no entry matches and when any lookup throws.
	 */
	public String getFullNameFromIndex(String index) {
		try {
			AEChapterEntry commonEyeConditionsChapter = this.Chapters.get(AEConstants.COMMON_EYE_CONDITIONS_ID);
			for(AESubChapterEntry sub : commonEyeConditionsChapter.SubChapters) {
				for(AEChapterEntry cec : sub.Chapters) {
					if (cec.Index.equals( index)) {
						return cec.Index + " - " + cec.Name;
					}
				}
			}
		}
		catch (Exception e) {

		}
		return null;
	}

	public List<String> getSectionsFromAnnotationURL(String annotationUrl) {
		List<String> sections = null;
		try {
			Pattern p = Pattern.compile("&section=");
			// +9 skips the nine characters of "&section=" after the first '&'.
			// "x?title=A&section=1-1&section=2-3" gives ["1-1", "2-3"]. A null URL gives null.
			int sectionIndex = annotationUrl.indexOf('&') + 9;
			sections = Arrays.asList(p.split(annotationUrl.substring(sectionIndex)));
		}
		catch (Exception e) {

		}

		return sections;
	}

	public String getTitleFromAnnotationURL(String annotationUrl) {
		String title = null;
		try {
			// Takes the text between the first '=' and the first '&', with %20 turned into spaces.
			// "x?title=Red%20Eye&section=1" gives "Red Eye". It returns null on failure.
			int equalsIndex = annotationUrl.indexOf("=") + 1;
			int andIndex = annotationUrl.indexOf('&');
			// Without an '&' the end index is -1, substring throws, and the caught exception
			// leaves title null.
			title = annotationUrl.substring(equalsIndex, andIndex);
			title = title.replaceAll("%20", " ");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return title;
	}


	/**
	 * Returns a zero-based page for one slug (a chapter) or three (chapter, subchapter, entry); a
	 * list of two throws because item 2 is read. Unmatched deeper slugs fall back to the chapter
	 * page, and no match gives 0.
	 */
	public int getPageFromSlug(List<String> slugItems) {
		int page = 0;

		String chapterSlug = slugItems.get(0);
		System.out.println("1:" + chapterSlug);

		if (slugItems.size() > 1) {
			String subSlug = slugItems.get(1);
			String subSubSlug = slugItems.get(2);
			System.out.println("2:"+subSlug);
			System.out.println("3:"+subSubSlug);
		}

		for (AEChapterEntry entry : this.Chapters) {
			if (entry.Slug.equals(slugItems.get(0))) {
				page = entry.Page - 1;

				if (slugItems.size() == 1) {
					break;
				} else {
					for (AESubChapterEntry subEntry : entry.SubChapters) {
						if (subEntry.Slug.equals(slugItems.get(1))) {
							for (AEChapterEntry subSubEntry : subEntry.Chapters) {
								if (subSubEntry.Slug.equals(slugItems.get(2))) {
									page = subSubEntry.Page - 1;
									break;
								}
							}
						}
					}
				}
			}
		}
		return page;
	}
}
