/*
 * Holds a template as a list of residue numbers plus one or more parallel lists of residue types,
 * and builds templates from space-separated text. Each input line is a key followed by alternating
 * number and type tokens. parseTemplates groups lines by that key: it takes residue numbers only
 * from a key's first line and appends a type set for every line. getTemplates parses a bundled
 * resource once and caches the map statically. getTemplateFromPath fetches a single text and
 * requires it to hold exactly one key.
 */
package eta.data;

import eta.action.SaveNetwork;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import util.FetchUrl;

@SuppressWarnings("serial")
public class ETATemplate implements Serializable {
	List<Integer> residueNumbers;
	List<List<String>> residueTypeSets;
	
	public ETATemplate()
	{
		
	}

	public ETATemplate(List<Integer> residueNumbers,
			List<List<String>> residueTypeSets) {
		this.residueNumbers = residueNumbers;
		this.residueTypeSets = residueTypeSets;
	}
	
	
	/**
	 * Gets a template from a given path.  This is intended to
	 * create the template of a node from this.
	 */
	public static ETATemplate getTemplateFromPath(String path) {
		String content = FetchUrl.fetchURL(path, true, 5);
		System.out.println(content);
		Map<String, ETATemplate> map; 
		try {
			map = parseTemplates(new StringReader(content)); // single mpdb this is just returning the only thing in there.
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		Set<String> keyset = map.keySet();
		// Each distinct first token becomes one map entry, so an empty text or lines with several
		// keys are rejected here.
		if (keyset.size() != 1) {
			throw new RuntimeException("Unexpected number of template sets...");
		}
		return map.get(keyset.iterator().next());
	}

	private static Map<String, ETATemplate> templates;

	public static Map<String, ETATemplate> getTemplates() {
		// The cache is set only after a parse succeeds, so a failed load leaves it null and the
		// next call tries again.
		if (templates != null) return templates;

		try (BufferedReader br = SaveNetwork.getReader("src/resource/2008pdb90.templates", "/resource/2008pdb90.templates")) {
			templates = parseTemplates(br);
			return templates;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Parses the templates read from the given reader.
	 * @return A mapping of PDB ids to their respective templates.
	 */
	public static Map<String, ETATemplate> parseTemplates(Reader reader) throws IOException {
		BufferedReader br = new BufferedReader(reader);
		Map<String, ETATemplate> retval = new HashMap<String, ETATemplate>();

		String line;
		while ((line = br.readLine()) != null) {
			// For example, "K 10 H 25 D" gives key K, residue numbers [10, 25] and type set [H,
			// D]; a blank line gives key "" with no residues.
			String[] split = line.split(" ");
			String pdb = split[0];

			ETATemplate template = retval.get(pdb);
			if (template == null) {
				// write the template part
				template = new ETATemplate();
				// Later lines with the same key leave the numbers unchanged and only add type
				// sets.
				template.setResidueNumbers(split);
				retval.put(pdb, template);
			}
			// update the types part
			template.addTypeSet(split);
		}
		return retval;
	}

	public List<Integer> getResidueNumbers() {
		return residueNumbers;
	}
	public void setResidueNumbers(List<Integer> residueNumbers) {
		this.residueNumbers = residueNumbers;
	}
	public List<List<String>> getResidueTypeSets() {
		return residueTypeSets;
	}
	public void setResidueTypeSets(List<List<String>> residueTypeSets) {
		this.residueTypeSets = residueTypeSets;
	}

	public void setResidueNumbers(String[] split) {
		residueNumbers = new ArrayList<Integer>();
		// Odd indices hold numbers; a non-numeric token there throws NumberFormatException, which
		// parseTemplates passes on.
		for (int x = 1; x < split.length; x+=2) {
			residueNumbers.add(Integer.parseInt(split[x]));
		}
	}

	public void addTypeSet(String[] line) {
		if (residueTypeSets == null) {
			//Initialize it.
			residueTypeSets = new ArrayList<List<String>>();
		}
		List<String> thislist = new ArrayList<String>();
		// Even indices from 2 hold types, so entry i lines up with residue number i; a trailing
		// number with no type gets no entry.
		for (int x = 2; x < line.length; x+=2) {
			thislist.add(line[x]);
		}
		residueTypeSets.add(thislist);
	}

}
