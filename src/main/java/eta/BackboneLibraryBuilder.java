/*
 * Builds a per-chain library of C-alpha backbones with ET coverage from a tab-separated network
 * file, then writes a filtered copy of that network. main takes each node's chain name and parses
 * the chain's PDB file with parsePdb, which asks getRvEtCoverage for each residue. That call loads
 * the chain's ranks table once, through loadPdb, into a shared coverage map. Chains lacking a
 * structure, ranks data or template go into the bads set, which is kept between runs and used by
 * updateNetworkFile together with badedges to drop lines.
 */
package eta;

import eta.data.CalphaAtom;
import eta.data.ETATemplate;
import eta.data.NodeEtaData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.math.stat.Frequency;

import util.FetchUrl;
import util.ObjectLoader;

/**
 * Build Eta library.
 * 
 * Reads the chains of the input network file, loads the C-alpha backbone
 * and ET coverage of each chain, saves them together with the chain's
 * template, and writes a network file without bad chains and bad edges.
 */
public class BackboneLibraryBuilder {

	// this directory gets checked first, the backup directory next
	private static String pdbsdir = "D:\\pdbfiles";
	private static String pdbsbackupdir = "D:\\oldpdbfiles";

	/**
	 * Coverage keyed by getKey(pdb, chain, residue number), e.g. 1abc_A_42. Once loadPdb finishes
	 * a chain, its values are cumulative proportions between 0 and 1.
	 */
	private static Map<String, Double> pdbChainNumberToCoverage = new HashMap<String,Double>();

	/**
	 * Keys of the form pdb_chain_. for chains whose ranks were already attempted, loaded or not,
	 * so each chain's table is read at most once per run.
	 */
	private static Set<String> filesloaded = new HashSet<String>();

	/**
	 * Ids of either a whole PDB entry (four characters) or a single chain (entry plus chain
	 * letter); read from and written back to TEMPBADS so they carry across runs.
	 */
	private static Set<String> bads;
	private static final String TEMPBADS = "tempbads";

    private static final String INPUT_NETWORKFILE = "src/resource/basicETAnetwork_4_filtered.dat";

	/**
	 * Counts chains that had a structure but no template.
	 */
	private static int notemplatecount = 0;
	private static final String OUTPUT_NETWORKFILE = "src/resource/basicETAnetwork_5_filtered.dat";

	/**
	 * @param args
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException {
		// bads must be loaded before the loop, which both skips known bad ids and adds new ones.
		loadBads();
		Map<String,NodeEtaData> pdbToCalphaMap = new HashMap<String,NodeEtaData>();
		BufferedReader br = new BufferedReader(new FileReader(INPUT_NETWORKFILE));
		// skip header
		while(!(br.readLine().equals("%")));
		String line, split[];
		int count =0;
		// Node lines run until the next % line. The first field is a chain name such as 1abcA: its
		// first four characters are the entry id and the rest is the chain id.
		while((line = br.readLine())!= null && !line.equals("%")){
			count++;
			split = line.split("\t");
			String pdb = split[0].substring(0, 4);
			String chainid = split[0].substring(4);
			if(bads.contains(pdb) ||bads.contains(pdb+chainid)){
				System.out.println("Skipping "+pdb+chainid+", its bad");
				continue;
			}
			// A null backbone means no PDB file was found; getBackbone has already marked the
			// entry bad.
			SortedSet<CalphaAtom> backbone = getBackbone(pdb, chainid);
			if (backbone == null) {
				System.out.println("missing backbone for " + pdb);
				continue;
			}
			
			// Templates are keyed by the full chain name. A chain without one is marked bad so
			// that updateNetworkFile drops its lines.
			ETATemplate template = getTemplate(split[0]);
			if(template == null){
				notemplatecount++;
				System.out.println(notemplatecount+"/"+count);
				missingtemplate.add(pdb + chainid);
				bads.add(pdb + chainid);
				continue;
			}
			
			NodeEtaData data = new NodeEtaData(pdb, backbone,template);
			pdbToCalphaMap.put(split[0], data);
		}
		br.close();
		
		// The list is comma-separated with a trailing comma, e.g. 1abcA,2xyzB,
		String names = "";
		for(String name:pdbToCalphaMap.keySet()){
			ObjectLoader.saveObject(pdbToCalphaMap.get(name), "src/resource/backbones/" + name);
			names += name + ",";
		}
		File f = new File("src/resource/backboneslist.dat");
		FileWriter fw = new FileWriter(f);
		fw.write(names);
		fw.close();
		saveBads();
			
		// Must run after the loop, so chains marked bad during this run are dropped as well.
		updateNetworkFile();
		System.out.println("the following structures have no template:");
		for (String s : missingtemplate) {
			System.out.println(s);
		}
	}

	/**
	 * Any failure to read the serialized set, including a missing file, starts with an empty set
	 * instead of stopping the run.
	 */
	private static void loadBads() {
		File f = new File(TEMPBADS);
		try {
			ObjectInputStream ois = new ObjectInputStream(
					new FileInputStream(f));
			bads = (Set<String>) ois.readObject();
			ois.close();
		} catch (Exception e) {
			System.out.println("no bads found starting fresh...");
			bads = new HashSet<String>();
		}
	}

	/**
	 * Pairs of chain names whose connecting lines are left out of the output network; isBadEdge
	 * matches each pair in either order.
	 */
	static String[][] badedges = { 
		{"1htrB","1qdmC"},   
		{"2aprA","3psgA"},   
		{"1jqpA","7pckD"},   
		{"1yalA","7pckD"},   
		{"1deuB","7pckD"},   
		{"2o6xA","7pckD"},   
		{"1tzsA","3psgA"},   
		{"1qdmC","1qrpE"},   
		{"1qdmC","1tzsA"},   
		{"1qdmC","4cmsA"},   
		{"1qdmC","4er4E"},   
		{"3f75A","7pckD"},   
		{"1k7kA","1vp2A"},   
		{"1k7kA","1vp2B"},   
		{"2ewyD","3psgA"},   
		{"3psgA","4er4E"},   
		{"2djgB","7pckD"},   
		{"1vefA","2ordA"},   
		{"2ordA","1wkhB"},   
		{"2ordA","2oatC"},   
		{"3da2A","3fe4B"},   
		{"1jd0B","3fe4B"},   
		{"2hfyA","3fe4B"},   
		{"2nn7B","3fe4B"},   
		{"3fe4A","3fe4B"},   
		{"2jisB","2qmaB"}, 

		{"1gecE","7pckD"},   
		{"1iwdA","7pckD"},   
		{"1o0eB","7pckD"},   
		{"1ppoA","7pckD"},   
		{"2bdzD","7pckD"},   
		{"2fo5A","7pckD"},   
		{"2preB","7pckD"},   
		{"2r9oB","7pckD"},   
		{"2vhsA","7pckD"},   
		{"3bcnB","7pckD"},   
		{"7pckD","8pchA"},   
		{"3k24A","7pckD"},   
	};                    
	/**
	 * Chains skipped for lack of a template, printed at the end of main.
	 */
	static Set<String> missingtemplate = new HashSet<String>();

	/**
	 * Copies each line of the input network, header and % lines included, unless a five-character
	 * field names a bad chain or belongs to a bad entry, or the line holds a bad edge. For
	 * example, a line with field 1abcA is dropped if bads holds 1abcA or 1abc.
	 */
	private static void updateNetworkFile() throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(new File(
				INPUT_NETWORKFILE)));
		FileWriter fw = new FileWriter(new File(OUTPUT_NETWORKFILE));

		String line;
		while ((line = br.readLine()) != null) {

			String[] split = line.split("\t");
			boolean keepThisLine = true;
			for (String string : split) {
				if (string.length() == 5
					&&	(bads.contains(string) || bads.contains(string
						.substring(0, 4))))
						keepThisLine = false;
			}

			for (String[] badedge : badedges) {
				if (isBadEdge(line, badedge)) {
					keepThisLine = false;
					System.out.println("dropping this line: " + line);
					break;
				}
			}

			if (keepThisLine)
				fw.write(line + "\n");
		}

		fw.close();
		br.close();
	}

	/**
	 * @param line a line
	 * @param badedge an entry from the badedges array
	 * @return true if this line represents an association we want to skip.
	 */
	private static boolean isBadEdge(String line, String[] badedge) {
		// The pair must appear tab-adjacent as a substring, so both 1htrB<tab>1qdmC and
		// 1qdmC<tab>1htrB match.
		String thisorder = badedge[0] + "\t" + badedge[1];
		String thatorder = badedge[1] + "\t" + badedge[0];
		return line.contains(thisorder) || line.contains(thatorder);
	}

	/**
	 * Writes the set twice: serialized for loadBads on the next run, and as a text copy with one
	 * id per line. A failure in either write is only printed.
	 */
	private static void saveBads() {
		System.out.println("saving bads");
		try {
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(
					new File(TEMPBADS)));
			oos.writeObject(bads);
			oos.close();
		} catch (IOException e) {
			System.out.println("failed to save bads");
		}
		System.out.println("saving bads as txt");
		try {
			FileWriter fw = new FileWriter(new File(TEMPBADS+".txt"));
			for(String s: bads){
				fw.write(s+"\n");
			}
			fw.close();
		} catch (IOException e) {
			System.out.println("failed to save bads");
		}
	}

	private static Map<String, ETATemplate> pdbToTemplate;

	/**
	 * Templates are loaded on the first call and kept for the rest of the run.
	 */
	private static ETATemplate getTemplate(String s) {
		if(pdbToTemplate==null)
			loadTemplates();
		return pdbToTemplate.get(s);
	}



	private static void loadTemplates() {
		pdbToTemplate = ETATemplate.getTemplates();
	}

	/**
	 * Looks in the main PDB directory, then the backup one. If neither holds the file, the whole
	 * entry is marked bad and null is returned.
	 */
	private static SortedSet<CalphaAtom> getBackbone(String pdb, String chainid)
			throws IOException {
		File pdbfile = getFile(pdb);
		if (!pdbfile.exists()) {
			pdbfile = getBackupFile(pdb);
			if (!pdbfile.exists()) {
				System.out.println("couldn't find pdb: " + pdb);
				bads.add(pdb);
				return null;
			}
		}
		BufferedReader br = new BufferedReader(new FileReader(pdbfile));
		SortedSet<CalphaAtom> atoms = parsePdb(chainid, br, pdb);
		br.close();
		return atoms;
	}

	/**
	 * Reads fixed-column PDB ATOM records and keeps only the C-alpha atoms of the requested chain,
	 * or of every chain when chainid is null. Each atom carries the ET coverage for its residue
	 * number, which is null if the ranks table has no row for it.
	 */
	public static SortedSet<CalphaAtom> parsePdb(String chainid, Reader reader,
			String pdb) throws IOException {
		BufferedReader br = new BufferedReader(reader);
		SortedSet<CalphaAtom> retval = new TreeSet<CalphaAtom>();
		String line;

		while ((line = br.readLine()) != null) {

			if (line.startsWith("ATOM")) {
				// the chain id is the 22nd character
				if (chainid == null
						|| line.substring(21, 22).equals(chainid)) {

					// we only need the calphas for ET so skip everything except
					// for CA labeled atoms; the trimmed atom name field
					// (columns 13-16) must be exactly "CA".
					if (!line.substring(12, 16).trim().equals("CA"))
						continue;

					// Residue name, residue sequence number and x, y, z coordinates come from
					// their fixed PDB columns, given here as 0-based substring bounds.
					String type = line.substring(17, 20);
					Integer number = Integer.parseInt(line.substring(22, 26).trim());
					Double x = Double.parseDouble(line.substring(30, 38));
					Double y = Double.parseDouble(line.substring(38, 46));
					Double z = Double.parseDouble(line.substring(46, 54));
					Double rvEtCoverage = getRvEtCoverage(pdb, chainid, number);
					CalphaAtom ca = new CalphaAtom(type, number, x, y, z,
							rvEtCoverage);
					// The set keeps atoms in CalphaAtom's own ordering.
					retval.add(ca);
				}
			}
		}
		br.close();
		return retval;
	}

	/**
	 * The first request for a chain triggers loadPdb for that chain; later requests only look up
	 * the map.
	 */
	private static Double getRvEtCoverage(String pdb, String chainid,
			Integer number) {
		String key = getKey(pdb, chainid, number.toString());

		String filekey = getKey(pdb,chainid,".");
		if (!filesloaded.contains(filekey)) {
			BackboneLibraryBuilder.loadPdb(pdb, chainid);
			filesloaded.add(filekey);
		}

		return pdbChainNumberToCoverage.get(key);
	}

	static int good = 0;
	static int bad = 0;

	/**
	 * Finds the chain's ranks table and reads each row's coverage into pdbChainNumberToCoverage,
	 * then rewrites those values as within-chain cumulative proportions. The first existing file
	 * among the fixed local locations is used. If none exists, the table is fetched from the
	 * server, and if that also fails the chain is marked bad.
	 */
	private static void loadPdb(String pdb, String chainid) {
		// several locations are tried in turn; each has its own column layout,
		// given by the length of coveragePrefix
		File file = new File("d:\\2008pdbs\\" + pdb + chainid + ".ranks");

		String header = "% alignment#  residue#      type      rank              variability           rho   ";
		String coveragePrefix = "         7        4          T     82.17        20  .TLSVRKHWMPEGIANQFYD";
		// A later location is tried only when all earlier ones are missing, so the layout set last
		// is the one that belongs to the chosen file or to the server copy.
		if (!file.exists()){
			file = new File("d:\\2008pdbs\\"
				+ pdb + "_" + ".ranks");
		}

		if (!file.exists()) {
			header = "% alignment#  residue#      type      rank              variability           rho      gaps";
			coveragePrefix = "         1        1          A      1101         5                 .AEPS";

			file = new File("D:\\cytoscape_ranks\\" + pdb
					+ chainid + ".ranks");
		}

		if (!file.exists()) {
			file = new File("D:\\cytoscape_ranks\\"
					+ pdb + "_" + ".ranks");
		}


		if (!file.exists()) {
			header = "% alignment#  residue#      type      rank              variability           rho   ";
			coveragePrefix = "         2       23          D     48.92        15       DNYTSCF.GEHAPQW";

			file = new File("D:\\2008pdbsmissing\\ET_"
					+ pdb+chainid + ".ranks");
		}

		if (!file.exists()) {
			header = "% alignment#  residue#      type      rank              variability           rho   ";
			coveragePrefix = "         1         -         .      2.26         2                    .E";

			file = new File("D:\\2008pdbsmissing2\\ET_"
					+ pdb+chainid + ".ranks");
		}
		

		if (!file.exists()) {
			header = "% alignment#  residue#      type      rank              variability           rho   ";
			coveragePrefix = "         1        1          M     93.12        16      PDESGAMTNKQ.HRLV";

			file = new File("D:\\2008pdbmissing3\\"
					+ pdb+chainid + ".etvx");
		}

		if (!file.exists()) {
			header = "% alignment#  residue#   AA type  coverage              variability       Score(rvET)   ";
			coveragePrefix = "        65      167          M   0.73039   15            EDGN.KQSTPIVALM";

			file = new File("D:\\etdata\\"
					+ pdb+chainid + ".etvx");
		}

		Frequency freq = new Frequency();
		Set<String> keys = new HashSet<String>();

		// if no local file exists, fetch the ranks file from the server
		try {
			Reader in = null;
			if(file.exists()){
				in = new FileReader(file);
			} else {
				String urlstring = "http://etdata-server.example/eta/etdata/"+pdb+chainid+"/ET_"+pdb+chainid+".ranks";
				System.out.println("reading from: "+urlstring);
				try {
					in = new StringReader(FetchUrl.fetchURL(urlstring, true, 3));
				} catch(FetchUrl.UrlFetchFailedException uffe){
					System.out.println("error loading: "+pdb+chainid);
				}
			}
			if(in==null){
				System.out.println("couldn't find anything for " + pdb + chainid);
				bads.add(pdb+chainid);
				return;
			}
			BufferedReader br = new BufferedReader(in);
			String line;
			// A text without the table header, such as an error page, gives no rows.
			while((line = br.readLine()) != null && !line.startsWith("% alignment#  residue#"));
			
			// Rows end at the next line starting with % or ~, and blank rows are skipped.
			while ((line = br.readLine()) != null) {
				if (line.startsWith("%"))
					break;
				if (line.startsWith("~"))
					break;

				if(line.trim().equals(""))
					continue;
				
				// Rows start with spaces, so split[0] is empty and split[2] is the residue number.
				// A - there means the row has no residue in this structure, and the row is
				// skipped.
				String[] split = line.split(" +");
				String position = split[2];
				
				if(position.equals("-"))continue;
				Double coverage = 0.0;
				try {
					// The coverage field is the ten characters starting at the column given by the
					// length of coveragePrefix; only that length is used. A row that cannot be
					// parsed ends the whole program.
					coverage = Double.parseDouble(line.substring(coveragePrefix.length(),coveragePrefix.length() + 10));
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("error parsing line: "+line);
					System.exit(-1);
				}
				
				String key = getKey(pdb, chainid, position);
				freq.addValue(coverage);
				keys.add(key);
				
	
				pdbChainNumberToCoverage.put(key, coverage);
			}
			// good counts tables read to the end.
			good++;
			br.close();
			in.close();
		} catch (IOException e) {
			// An I/O error while reading is counted in bad; rows already read are still normalized
			// below.
			System.out.println("missing " + pdb + " - " + chainid);
			bad++;
		}
		
		// replace each raw value by its cumulative percentage within this chain
		for (String key : keys) {
			// Example: if a chain has coverages 0.2, 0.5, 0.5 and 0.9, each 0.5 becomes 0.75, the
			// share of values less than or equal to it, and 0.9 becomes 1.0.
			Double rho = BackboneLibraryBuilder.pdbChainNumberToCoverage.get(key);
			Double coverage = freq.getCumPct(rho);
			BackboneLibraryBuilder.pdbChainNumberToCoverage.put(key, coverage);
		}
	}

	/**
	 * Example: getKey("1abc", "A", "42") gives 1abc_A_42.
	 */
	private static String getKey(String pdb, String chainid, String number) {
		return pdb + "_" + chainid + "_" + number;
	}

	private static File getFile(String pdb) {
		return new File(pdbsdir + "/" + pdb + ".pdb");
	}

	private static File getBackupFile(String pdb) {
		return new File(pdbsbackupdir + "/" + pdb + ".pdb");
	}

}
