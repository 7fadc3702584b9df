package eta.data;

import cytoscape.CyNetwork;

import eta.BackboneLibraryBuilder;
import eta.action.AddNodeMenuAction;
import eta.action.ImportETAMenuAction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedSet;

import util.ConvertAminoAcids;
import util.FetchUrl;
import util.ObjectLoader;

@SuppressWarnings("serial")
/**
 * A class for holding all the major ETA data for a node.
 */
public class NodeEtaData implements Serializable {
	String pdbid;
	SortedSet<CalphaAtom> backbone;
	ETATemplate template;

	/**
	 * Per-type cache filled by getByType and cleared by setBackbone.
	 */
	private Map<String, List<CalphaAtom>> typeTable = new HashMap<String, List<CalphaAtom>>();

	/**
	 * Library data keyed by backbone file name; it stays null until getLibraryNodeEtaData runs.
	 */
	public static Map<String, NodeEtaData> pdbToEtaData;

	// For storing of backbones as nodes are loaded into the environment
	private static Map<CyNetwork, Map<String, NodeEtaData>> networkToNodeData = new HashMap<CyNetwork, Map<String, NodeEtaData>>();

	public NodeEtaData(String pdbid, SortedSet<CalphaAtom> backbone,
			ETATemplate template) {
		this.pdbid = pdbid;
		this.backbone = backbone;
		this.template = template;
	}

	/**
	 * Fetches the template and backbone, then registers this object under pdbid for the given
	 * network. An existing entry with the same pdbid is replaced.
	 */
	public NodeEtaData(String pdbid, String pathkey, CyNetwork currentNetwork) {
		this.template = ETATemplate.getTemplateFromPath(AddNodeMenuAction.getPath(pdbid, pathkey, "template"));
		this.backbone = createBackbone(AddNodeMenuAction.getPath(pdbid, pathkey, "mpdb"), pdbid);
		this.pdbid = pdbid;
		
		try {

			getNetworkSpecificBackbones(currentNetwork).put(pdbid, this);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Map<String, NodeEtaData> getNetworkSpecificBackbones(CyNetwork currentNetwork) {
		Map<String, NodeEtaData> mymap = networkToNodeData.get(currentNetwork);
		if (mymap == null) {
			networkToNodeData.put(currentNetwork, mymap = new HashMap<String, NodeEtaData>());
		}
		return mymap;
	}

	private SortedSet<CalphaAtom> createBackbone(String path, String pdb) {
		try {
			String content = FetchUrl.fetchURL(path, true, 5);
			System.out.println(content);
			System.out.println(pdb);
			// The last character of pdb is used as the chain id and the rest as the PDB code. For
			// example, "1abcA" gives chain "A" and code "1abc".
			return BackboneLibraryBuilder.parsePdb(pdb.substring(pdb.length()-1), new StringReader(content), pdb.substring(0,pdb.length()-1));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	public SortedSet<CalphaAtom> getBackbone() {
		return backbone;
	}

	public void setBackbone(SortedSet<CalphaAtom> backbone) {
		this.backbone = backbone;
		typeTable.clear();
	}

	public ETATemplate getTemplate() {
		return template;
	}

	public void setTemplate(ETATemplate template) {
		this.template = template;
	}

	/* Loads all library backbones listed in the backbone list resource
	 * on first use, keyed by file name.
	 */
	public static Map<String, NodeEtaData> getLibraryNodeEtaData() {
		// The map is assigned before the loop. If a load fails part way, it stays non-null and
		// later calls return it as it is.
		if (pdbToEtaData == null) {
			String[] filenames = getBackboneFilenames();
			pdbToEtaData = new HashMap<String, NodeEtaData>();
			for (String name : filenames) {
				NodeEtaData data;
				try {
					data = (NodeEtaData) ObjectLoader.loadObjectFromResource("/resource/backbones/" + name);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				pdbToEtaData.put(name, data);
			}
		}
		return pdbToEtaData;
	}

	/**
	 * Reads the comma-separated list of library backbone file names.
	 * @return the file names, or null if the list could not be read
	 */
	private static String[] getBackboneFilenames() {
		BufferedReader br = ImportETAMenuAction.getReader("/resource/backboneslist.dat");
		try {
			// Only the first line of the list is read.
			String[] retval = br.readLine().split(",");
			br.close();
			return retval;
		} catch (IOException e) {
			return null;
		}
	}


	public CalphaAtom getPosition(int residueNumber) {
		try {
			// The half-open range [n, n+1) selects the atom ordered at residue n. For example, 45
			// selects [45, 46). first() throws on an empty range, and that gives null.
			return (getBackbone() == null) ? null : getBackbone().subSet(new CalphaAtom(residueNumber), new CalphaAtom(residueNumber + 1)).first();
		} catch (NoSuchElementException nsee) {
			return null;
		}
	}

	public List<CalphaAtom> getByType(String type) {
		List<CalphaAtom> list = typeTable.get(type);
		if (list != null) return list;

		list = new ArrayList<CalphaAtom>();
		for (CalphaAtom atom : getBackbone()) {
			// Three-letter types are compared case-insensitively. The cache is keyed by the
			// argument exactly as given.
			if (atom.getType().toUpperCase().equals(ConvertAminoAcids.oneToThree(type).toUpperCase())) {
				list.add(atom);
			}
		}
		typeTable.put(type, list);
		return list;
	}

	/* Returns the backbone in mpdb format.
	 *
	 * Line 1 is >pdbid, subsequent lines are all calphas in the format:
	 * ATOM  #####  CA  RRR !@@@@    XXXXXXXXYYYYYYYYZZZZZZZZ  1.00   0.0           C
	 * Where # and @ = atom number, R = type, ! = chain id and X, Y, Z = coordinates.
	 */
	public String getAsMPdbString(final String chainid) {
		StringBuilder sb = new StringBuilder("");
		sb.append(">" + pdbid + "\n");
		for (CalphaAtom atom : getBackbone()) {
			String line = "ATOM  #####  CA  RRR !@@@@    XXXXXXXXYYYYYYYYZZZZZZZZ  1.00   0.0           C  ";

			// Atom numbers are padded to width 5 and 4, and coordinates use %8.3f, so 12.5 becomes
			// "  12.500". Values wider than a field shift the columns after it.
			line = line.replaceFirst("#####", String.format("%5d", atom.getNumber())) // need to right-justify atom number
				.replaceFirst("RRR", atom.getType())
				.replaceFirst("!", chainid) // using supplied chain id
				.replaceFirst("@@@@", String.format("%4d", atom.getNumber()))
				.replaceFirst("XXXXXXXX", String.format("%8.3f",atom.getX()))
				.replaceFirst("YYYYYYYY", String.format("%8.3f",atom.getY()))
				.replaceFirst("ZZZZZZZZ", String.format("%8.3f",atom.getZ()));

			sb.append(line + "\n");
		}
		return sb.toString();
	}

	private String makeLength(String string, int length) {
		while (string.length() < length) {
			string = " " + string;
		}
		return string;
	}

	/**
	 * Lookup order: library, then per-network maps, then the backbone resource. HashMap order
	 * decides which network wins when several hold the id.
	 */
	public static NodeEtaData getBackboneFor(String pdb) {
		if(pdbToEtaData != null && pdbToEtaData.containsKey(pdb)) {
			return pdbToEtaData.get(pdb);
		}
		for (CyNetwork network : networkToNodeData.keySet()) {
			if (networkToNodeData.get(network).containsKey(pdb)) {
				return networkToNodeData.get(network).get(pdb);
			}
		}
		try {
			return (NodeEtaData) ObjectLoader.loadObjectFromResource("/resource/backbones/" + pdb);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static ETATemplate justFetchTemplate(String pdbid) {
		if (pdbToEtaData != null && pdbToEtaData.containsKey(pdbid)) {
			return pdbToEtaData.get(pdbid).getTemplate();
		}
		// The per-network maps are not consulted here.
		return ETATemplate.getTemplates().get(pdbid);
	}

	// returns a list of calphas that fit the template of this backbone
	public CalphaAtom[] getTemplateCalphas() {
		// An entry is null where the backbone has no atom at that residue. Order follows the
		// template's residue numbers.
		CalphaAtom[] retval = new CalphaAtom[template.getResidueNumbers().size()];
		int x = 0;
		for (Integer position : template.getResidueNumbers()) {
			retval[x++] = getPosition(position);
		}
		return retval;
	}

	/* Returns the node data stored for the given network, an empty map if there is none.
	 */
	public static Map<String, NodeEtaData> getNetworkETAData(CyNetwork currentNetwork) {
		return getNetworkSpecificBackbones(currentNetwork);
	}

	/* Replaces the node data stored for the given network.
	 */
	public static void addNetworkDataFromFile(CyNetwork cyNetwork, Map<String, NodeEtaData> stringNodeEtaDataMap) {
		// The whole map for the network is replaced, not merged.
		networkToNodeData.put(cyNetwork, stringNodeEtaDataMap);
	}
}
