/*
 * Reads a motif template, the motif's PDB coordinates and a file holding several target
 * structures. It then searches each target for residue sets whose pairwise distances match the
 * motif within a fixed tolerance, and prints candidate counts. Next it superimposes six fixed
 * motif residues onto six fixed target residues: it computes both centroids, moves the target onto
 * the query centroid, prints RMSD values, applies the reported rotation and shows the results in
 * two Jmol windows. The inner motifprocessor keeps state between calls, so readMotif must run
 * before readMotifPDB and readTargetPDB, and computeMotifDistances before computeTargetDistances.
 */
package eta;

import cytoscape.util.CytoscapeAction;

import eta.data.CalphaAtom;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import util.FastRMSD;
import util.JmolViewerETA;
import util.RotationRMSD;

/**
 * A Cytoscape menu action whose actionPerformed runs the whole test, from fixed file paths, each
 * time the item is chosen.
 */
public class RhonsDistanceTester extends CytoscapeAction {

    private static final long serialVersionUID = 1L;

    // allowed difference between a target distance and a motif distance
    private static final double TOLERANCE = 2.5d;

    public RhonsDistanceTester() {
        // this string is the menu item name
        super("(Test) Match a template to other proteins, etc.");
        // Places the item in the plugin's submenu under Plugins.
        setPreferredMenu("Plugins.ETA Network Plugin");
    }

    /**
     * Viewer windows created by actionPerformed; each run replaces these references with new
     * windows.
     */
    JmolViewerETA jmv_query;
    JmolViewerETA jmv_target;
    JmolViewerETA jmv_query_align;

    @Override
    public void actionPerformed(ActionEvent ae)
    {
        System.out.println("Template match testing");

        // A new processor for each run, so no motif or target state carries over between menu
        // clicks.
        motifprocessor mp = new motifprocessor();

        /**
         * Read a pdb:motif template file
         */
        File fm = new File("/Users/someuser/Desktop/1nvtA/1nvtA.template1");
        try {
            // readMotif catches and prints its own read errors, so this catch mainly sees a file
            // that cannot be opened; returning stops the run because every later step needs the
            // template.
            mp.readMotif(new BufferedReader(new FileReader(fm)));
        }
        catch (Exception ex) {
            // the later steps need what this one reads
            ex.printStackTrace();
            return;
        }

        /**
         * Read pdb for the motif
         */
        File fp = new File("/Users/someuser/Desktop/1nvtA/1nvtA.mpdb");
        try {
            // Fills the placeholder Coord objects that readMotif created, so it depends on that
            // call having succeeded.
            mp.readMotifPDB(new BufferedReader(new FileReader(fp)));
        }
        catch (Exception ex) {
            // the later steps need what this one reads
            ex.printStackTrace();
            return;
        }

        /**
         * Read pdb for the target
         */
        File ft = new File("/Users/someuser/Desktop/1nvtA/targets1.pdb");
        try {
            // Target residues are filtered by the types listed in the template, so this call must
            // also come after readMotif.
            mp.readTargetPDB(new BufferedReader(new FileReader(ft)));
        }
        catch (Exception ex) {
            // the later steps need what this one reads
            ex.printStackTrace();
            return;
        }

        // Builds the motif distance table that computeTargetDistances looks up for every motif
        // pair; calling them in the other order would reach a table that was never set.
        mp.computeMotifDistances();

        // Only the target search is timed, and the printed value is in milliseconds.
        long start = System.currentTimeMillis();
        mp.computeTargetDistances();
        long end = System.currentTimeMillis();

        System.out.println("Elapsed: " + (end - start));

        //read coordinates from the motif pdb
        //compute center of mass of the query
        //read coordinates from the target
        //compute center of mass of the target
        //translate target residue coordinates onto the query center of mass
        //report back RMSD

        CalphaAtom[] X=null;
        // X and Y are paired by index for the RMSD, so X[i] is compared with Y[i].
        CalphaAtom[] Y=null;
        // Raw ATOM lines kept at the same index as their atoms, so they can be rewritten with new
        // coordinates for display.
        String[] Xpdb = null;
        String[] Ypdb = null;

        //for creating a merged PDB
        String XATOMSALL=null;

        // Unweighted centroids, each an array of x, y and z.
        double[] comquery = null;
        double[] comtarget = null;


        //get coordinates for the motif
        File f1 = new File("/Users/someuser/Desktop/1nvtA/1nvtA.mpdb");
        try {
            // Query residue numbers; their order fixes the pairing with the target list below, so
            // 73 is matched with 28, 75 with 70, and so on.
            String[] resnumlist = { "73","75","96","111","137","138"};
            Xpdb = new String[resnumlist.length];
            // Each listed residue must be present in the file, because later steps dereference
            // every slot of X and Xpdb. The reader is closed inside the call, so readPDB gets a
            // fresh one.
            X = getCalphaAtomsFromPDB(resnumlist, new BufferedReader(new FileReader(f1)), Xpdb);
            // All ATOM lines of the motif file, used later as the full query structure in the
            // aligned view.
            XATOMSALL = readPDB(new BufferedReader(new FileReader(f1)));
            comquery = getCenterofMass(X);
            System.out.println("query Center of Mass:" + comquery[0] + "," + comquery[1] + "," + comquery[2]);
        }
        catch (Exception ex) {
            // the later steps need what this one reads
            ex.printStackTrace();
            return;
        }

        //get coordinates from target
        //translate target coordinates
        File f2 = new File("/Users/someuser/Desktop/1nvtA/targets1.pdb");
        try {
            // Target residue numbers, matched position by position with the query list; reordering
            // either list changes which atoms are superimposed.
            String[] resnumlist = { "28","70","72","153","44","43"};
            Ypdb = new String[resnumlist.length];
            Y = getCalphaAtomsFromPDB(resnumlist, new BufferedReader(new FileReader(f2)), Ypdb);
            comtarget = getCenterofMass(Y);
            System.out.println("target Center of Mass:" + comtarget[0] + "," + comtarget[1] + "," + comtarget[2]);
            for (int i=0; i<Y.length; i++) {
                // Adds the centroid difference to every atom, so the target centroid lands on the
                // query centroid; for example, a target x centroid of 10 and a query x centroid of
                // 4 shift every x by -6.
                Y[i].applyTranslation(-comtarget[0]+comquery[0],-comtarget[1]+comquery[1],-comtarget[2]+comquery[2]);
            }

            // Builds a small PDB text holding only the selected lines: query lines keep their
            // coordinates and get chain A, target lines get chain X and their translated
            // coordinates.
            String newpdbstring = "";
            System.out.println("query");
            for (int i=0;i<Xpdb.length; i++) {
                System.out.println(Xpdb[i]);
                // Index 21 is the chain identifier column of a PDB ATOM record; everything before
                // and after it is copied unchanged.
                newpdbstring += Xpdb[i].substring(0,21) + "A" + Xpdb[i].substring(22,Xpdb[i].length()) + "\n";
            }
              System.out.println("target");
            for (int i=0;i<Ypdb.length; i++) {
                System.out.println(Ypdb[i]);
                // Indices 30 to 53 are the three 8-character coordinate fields, so each value is
                // reformatted with %8.3f to keep the columns aligned; for example, -12.5 becomes "
                // -12.500". Text from index 54 onward, such as occupancy and B-factor, is kept.
                newpdbstring += Ypdb[i].substring(0,21) + "X" +
                                Ypdb[i].substring(22,30) +
                                String.format("%8.3f",Y[i].getX()) +
                                String.format("%8.3f",Y[i].getY()) +
                                String.format("%8.3f",Y[i].getZ()) +
                                Ypdb[i].substring(54,Ypdb[i].length()) + "\n";
            }

            // First window: the two residue sets after translation only, before any rotation.
            jmv_query = new JmolViewerETA(500,500);
            jmv_query.setTitle("query motif PDB 1nvtA and target");
            jmv_query.getViewer().openStringInline(newpdbstring);
            // Chain A is the query, drawn red, and chain X is the target, drawn blue, matching the
            // identifiers written above.
            jmv_query.executeCmd("select *:A; color red; spacefill on; label on");
            jmv_query.executeCmd("select *:X; color blue; spacefill on; label on");



        }
        catch (Exception ex) {
            // the later steps need what this one reads
            ex.printStackTrace();
            return;
        }


        /**
         * compute the RMSD here
         */

        FastRMSD fastRMSD = new FastRMSD();
        // Both scores are computed on the translated target; RotationRMSD also keeps the rotation
        // that is read back with getRotMinResidual below.
        RotationRMSD rotRMSD = new RotationRMSD();

        System.out.println("Testing: fastRMSD=" + fastRMSD.computeRMSD(X,Y) + ", RotationRMSD=" + rotRMSD.computeRotationRMSD(X,Y));

        System.out.println(rotRMSD.getRotMinResidual().toString());

        //update coordinates for PDB rendering, order is important
        for (int i=0; i<Y.length; i++) {
            // The target centroid already equals comquery, so subtracting comquery puts that
            // centroid at the origin and the rotation turns the target about its own centroid. For
            // example, an atom one unit along x from the centroid becomes (1,0,0), is rotated, and
            // is then shifted back. Swapping these steps would swing the atoms around the
            // coordinate origin instead.
            Y[i].applyTranslation(-comquery[0],-comquery[1],-comquery[2]); // this is because the rotation is done relative to 0,0,0
            Y[i].applyRotation(rotRMSD.getRotMinResidual());
            Y[i].applyTranslation(comquery[0],comquery[1],comquery[2]); //this translates back
        }
        System.out.println(rotRMSD.getRotMinResidual().toString());

        // Second window: the whole query structure plus the rotated target residues.
        jmv_query_align = new JmolViewerETA(500,500);
        jmv_query_align.setTitle("aligned query motif PDB 1nvtA and target");
        //concatenate all query atoms with the transformed target atoms
        String newpdbstring = XATOMSALL;
        System.out.println("query");
        System.out.println("target");
        // Target lines are rewritten as in the first view, now with the rotated coordinates; the
        // query lines from readPDB keep their own chain identifiers.
        for (int i=0;i<Ypdb.length; i++) {
            System.out.println(Ypdb[i]);
            newpdbstring += Ypdb[i].substring(0,21) + "X" +
                            Ypdb[i].substring(22,30) +
                            String.format("%8.3f",Y[i].getX()) +
                            String.format("%8.3f",Y[i].getY()) +
                            String.format("%8.3f",Y[i].getZ()) +
                            Ypdb[i].substring(54,Ypdb[i].length()) + "\n";
        }
        System.out.println("After transformation");
        System.out.println(newpdbstring);
        jmv_query_align.getViewer().openStringInline(newpdbstring);
        // Assumes the query file's chain identifier is A, since XATOMSALL was not relabelled.
        jmv_query_align.executeCmd("select *:A; cartoon on");
        // Uses the same residue numbers as the query list above, so the two must change together.
        jmv_query_align.executeCmd("select 73:A,75:A,96:A,111:A,137:A,138:A; color red; spacefill on; label on");
        jmv_query_align.executeCmd("select *:X; color blue; spacefill on; label on");



    }

    /**
     * Plain average of the coordinates, with equal weight per atom; for example, x values 1, 2 and
     * 6 give 3. An empty array divides zero by zero and yields NaN.
     */
    double[] getCenterofMass(CalphaAtom[] X) {
        double x=0;
        double y=0;
        double z=0;

        for (int i=0; i<X.length; i++) {
            x += X[i].getX();
            y += X[i].getY();
            z += X[i].getZ();
        }

        double[] com = new double[3];
        com[0] = (x*1.0)/X.length;
        com[1] = (y*1.0)/X.length;
        com[2] = (z*1.0)/X.length;
        return com;
    }

    /**
     * Scans every ATOM line and, when its residue number equals an entry of resnumlist, stores its
     * coordinates in that entry's slot and the raw line in the same slot of pdb. The atom name is
     * not checked, so a later ATOM line for the same residue overwrites an earlier one, and slots
     * whose residue never appears stay null. Read errors are printed and the partly filled array
     * is still returned.
     */
    CalphaAtom[] getCalphaAtomsFromPDB(String[] resnumlist, BufferedReader br, String[] pdb) {
        CalphaAtom[] newCalphaAtoms = new CalphaAtom[resnumlist.length];

        try {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("ATOM")) {
                    // Columns 23 to 27 of the record hold the residue sequence number plus
                    // insertion code; trimming makes "  73 " match "73".
                    String resnum = line.substring(22,27).trim();
                    for (int i=0; i<resnumlist.length; i++) {
                        if (resnum.equals(resnumlist[i])) {
                            double x = Double.parseDouble(line.substring(30,38));
                            double y = Double.parseDouble(line.substring(38,46));
                            double z = Double.parseDouble(line.substring(46,54));
                            newCalphaAtoms[i] = new CalphaAtom("",0,x,y,z,0d);
                            pdb[i] = line;
                            // Stops at the first matching entry, so a residue number listed twice
                            // only fills its first slot.
                            break;
                        }
                    }
                }
            }
            br.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return newCalphaAtoms;
    }

    /**
     * Returns every ATOM line of the file, each ending in a newline; HETATM and other records are
     * dropped, and a read error returns what was read so far.
     */
    String readPDB(BufferedReader br) {
        String linesread = "";

        try {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("ATOM")) {
                    linesread += line + "\n";
                }
            }
            br.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return linesread;
    }


    /**
     * A mutable count, so entries held in a Hashtable can be incremented in place without putting
     * a new value.
     */
    class Counter {
        int count=0;

        public Counter(int c) {
            count = c;
        }

        public void increment() {
            count++;
        }
    }

    /**
     * One residue position in space; restype is a one-letter code set by readTargetPDB, while
     * motif Coords created by readMotif keep the default 'X' and a null resnum.
     */
    class Coord {
        double x=0;
        double y=0;
        double z=0;
        char restype='X'; //unknown
        String resnum=null;

        public Coord() {
        }

        public void setResType(char t) {
            restype = t;
        }

        public void setResNum(String n) {
            resnum = n;
        }

        public void setX(double x) {
            this.x = x;
        }

        public void setY(double y) {
            this.y = y;
        }

        public void setZ(double z) {
            this.z = z;
        }

        /**
         * Squared distance, without the square root; for example, (0,0,0) to (3,4,0) gives 25 here
         * and 5 from computeDistance.
         */
        public double computeDistance2(Coord c) {
            return (x-c.x)*(x-c.x) + (y-c.y)*(y-c.y) + (z-c.z)*(z-c.z);
        }

        public double computeDistance(Coord c) {
            return Math.sqrt((x-c.x)*(x-c.x) + (y-c.y)*(y-c.y) + (z-c.z)*(z-c.z));
        }

    }

    /**
     * A target residue pair and its distance, forming one candidate edge for a motif pair.
     */
    class PairDistanceInfo {
        double distance = -1;
        String resnum1=null;
        String resnum2=null;

        public PairDistanceInfo(double d,String r1,String r2) {
            distance = d;
            resnum1 = r1;
            resnum2 = r2;
        }

        public void setDistance(double d,String r1,String r2) {
            distance = d;
            resnum1 = r1;
            resnum2 = r2;
        }

        public void setResnums(String r1,String r2) {
             resnum1 = r1;
             resnum2 = r2;
        }

        public void setMatch(boolean b) {
        }

        /**
         * Open interval of width twice TOLERANCE around the stored distance: with a distance of 10
         * and a tolerance of 2.5, d must lie strictly between 7.5 and 12.5, so d = 12.5 is
         * rejected.
         */
        public boolean isDistanceMatch(double d) {
            return (distance+TOLERANCE > d && d > distance-TOLERANCE);
        }
    }



    /**
     * Holds the template, the motif and target coordinates and the motif distance table between
     * calls; the read methods and computeMotifDistances fill the fields that
     * computeTargetDistances then reads.
     */
    class motifprocessor {
        /**
         * One map per template line, from motif residue number to one-letter residue type.
         */
        List<Hashtable<String,String>> m_types;
        /**
         * Shared by all template lines, so a residue number used in two lines ends up with one
         * Coord.
         */
        Hashtable<String,Coord>m_motifCA; //motif residue id, Coord
        Hashtable<String,List<Coord>> m_targetCA; // target name, Coord
        Hashtable<String,Hashtable<String,List<Coord>>> m_targetCA_types; // target name, residue type, Coord
        Hashtable<String,String> m_three2one = new Hashtable<>();
        Hashtable<String,Hashtable<String,Double>> m_motifpairdistances; // motif residue id, motif residue id, distance

        /**
         * Fills the three-letter to one-letter table; readTargetPDB drops any residue name not in
         * it, so the template types must use these one-letter codes.
         */
        public motifprocessor() {
            //create a three to one letter code table for the standard 20 amino acids
            m_three2one.put("ALA","A");
            m_three2one.put("ARG","R");
            m_three2one.put("ASN","N");
            m_three2one.put("ASP","D");
            m_three2one.put("CYS","C");
            m_three2one.put("GLN","Q");
            m_three2one.put("GLU","E");
            m_three2one.put("GLY","G");
            m_three2one.put("HIS","H");
            m_three2one.put("ILE","I");

            m_three2one.put("LEU","L");
            m_three2one.put("LYS","K");
            m_three2one.put("MET","M");
            m_three2one.put("PHE","F");
            m_three2one.put("PRO","P");
            m_three2one.put("SER","S");
            m_three2one.put("THR","T");
            m_three2one.put("TRP","W");
            m_three2one.put("TYR","Y");
            m_three2one.put("VAL","V");
        }

        /**
         * Splits each line on whitespace, ignores the first field and reads the rest as residue
         * number and type pairs; for example, "m 73 H 75 D" gives {73=H, 75=D}. Calling it again
         * discards the previous template.
         */
        public void readMotif(BufferedReader br) {
            m_types = new ArrayList<>();
            m_motifCA = new Hashtable<>();
            try {
                String line;
                while ((line=br.readLine()) != null) {
                    String[] fields = line.split("\\s+");
                    // Lines with fewer than three fields hold no complete pair and are skipped.
                    if (fields.length < 3) {continue;}
                    Hashtable<String,String> newtypes = new Hashtable<>();
                    m_types.add(newtypes);
                    // Fields after the first must come in pairs, since fields[i+1] is read for
                    // every i.
                    for (int i=1; i<fields.length; i+=2) {
                        newtypes.put(fields[i],fields[i+1]);
                        Coord c = new Coord();
                        m_motifCA.put(fields[i],c); //setup hashtable with empty Coord structures to be populated by the pdb parser
                    }
                }
                br.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Only residues named in the template get coordinates; the last ATOM line of a residue
         * wins, and a template residue missing from the file keeps the Coord's zero coordinates.
         */
        public void readMotifPDB(BufferedReader br) {
            try {
                String line;
                while ((line=br.readLine()) != null) {
                    if (line.startsWith("ATOM")) {
                        String resnum = line.substring(22,27).trim();
                        Coord c = m_motifCA.get(resnum); //need to setup hashtable ahead of time
                        if (c != null) {
                            double x = Double.parseDouble(line.substring(30,38));
                            double y = Double.parseDouble(line.substring(38,46));
                            double z = Double.parseDouble(line.substring(46,54));
                            c.setX(x);
                            c.setY(y);
                            c.setZ(z);
                        }
                    }
                }
                br.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * A line starting with ">" begins a new target named by the rest of the line, and the ATOM
         * lines that follow belong to it, so ATOM lines must come after a header. Each ATOM line
         * whose residue type appears in any template line becomes one Coord, stored in the
         * target's full list and in its per-type list. A repeated target name replaces the earlier
         * target.
         */
        public void readTargetPDB(BufferedReader br) {
            m_targetCA = new Hashtable<>();
            m_targetCA_types = new Hashtable<>();
            List<Coord> currentCAlist=null;
            Hashtable<String,List<Coord>> currentCAtable=null; //hashtable of coordinates indexed by residue type

            try {
                String line;
                while ((line=br.readLine()) != null) {
                    if (line.startsWith(">")) {
                        currentCAlist = new ArrayList<>();
                        String pdb = line.substring(1).trim();
                        m_targetCA.put(pdb,currentCAlist);
                        currentCAtable = new Hashtable<>();
                        m_targetCA_types.put(pdb, currentCAtable);
                    }
                    else if (line.startsWith("ATOM")) {
                        // Columns 18 to 20 hold the residue name; names outside the table give
                        // null and the line is ignored.
                        String restype = m_three2one.get(line.substring(17,20).trim());
                        if (restype != null) {
                            //are we interested in this residue? check that it is in our template
                            for (Hashtable<String,String>h : m_types) {
                                // containsValue checks the types, not the residue numbers, so any
                                // residue of a motif type is kept wherever it lies in the target.
                                if (h.containsValue(restype)) {
                                    Coord c = new Coord();
                                    c.setResType(restype.charAt(0));
                                    double x = Double.parseDouble(line.substring(30, 38));
                                    double y = Double.parseDouble(line.substring(38, 46));
                                    double z = Double.parseDouble(line.substring(46, 54));
                                    String resnum = line.substring(22,27).trim();

                                    c.setX(x);
                                    c.setY(y);
                                    c.setZ(z);
                                    c.setResNum(resnum);

                                    currentCAlist.add(c);

                                    //retrieve Calpha list of only the specified restype
                                    List<Coord> CAlist_restype = currentCAtable.get(restype);

                                    // The first residue of this type in the target starts a new
                                    // list.
                                    if (CAlist_restype == null) {
                                        List<Coord> newlist = new ArrayList<>();
                                        currentCAtable.put(restype, newlist);
                                        newlist.add(c);
                                    }
                                    else {
                                        CAlist_restype.add(c);
                                    }
                                    // kept once, however many motifs hold its type
                                    break;
                                }
                            }
                        }
                    }
                }

                Set set = m_targetCA.entrySet();
                for (Object aSet : set) {
                    Map.Entry entry = (Map.Entry) aSet;
                    System.out.println("Accepted " + ((List) entry.getValue()).size() + " CA coordinates from " + entry.getKey());

                }
                br.close();

            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        /**
         * Fills a full symmetric table of motif distances, storing each pair in both directions
         * and never pairing a residue with itself, so three residues give six entries. The table
         * is keyed by residue number, so every template line looks up its pairs here. The printed
         * maximum stays -1 when there are fewer than two residues.
         */
        public void computeMotifDistances() {
            m_motifpairdistances = new Hashtable<>();

            Enumeration e1 = m_motifCA.keys();
            double maxdistance = -1;
            while (e1.hasMoreElements()) {
                String resnum1 = (String)e1.nextElement();
                Coord c1 = m_motifCA.get(resnum1);
                m_motifpairdistances.put(resnum1, new Hashtable<String,Double>());
                Hashtable<String,Double> h = m_motifpairdistances.get(resnum1);

                Enumeration e2 = m_motifCA.keys();

                while (e2.hasMoreElements()) {
                    String resnum2 = (String) e2.nextElement();

                    if (resnum1.equals(resnum2) == false) {
                        Coord c2 = m_motifCA.get(resnum2);

                        double d = c1.computeDistance(c2);

                        h.put(resnum2, d);

                        if (d > maxdistance) {
                            maxdistance = d;
                        }

                    }
                }

            }

            System.out.println("Maximum motif inter-residue distance is " + maxdistance);
        }

        /**
         * Finds all target residue pairs whose distances match the motif pair distances
         * and walks through all combinations of the matching edges
         */
        public void computeTargetDistances_slow() {

            // Walks complete edge combinations one at a time, instead of building them stage by
            // stage as computeTargetDistances does; it prints the edge counts per motif pair and
            // stores no results.
            Enumeration epdb = m_targetCA_types.keys();

            while (epdb.hasMoreElements()) {
                String pdb = (String) epdb.nextElement();
                System.out.println(pdb);


                Hashtable<String, List<Coord>> CAlist_table = m_targetCA_types.get(pdb);
                // Each template line is searched separately within each target; motifnumber is
                // used only in the printed messages.
                int motifnumber = 0;
                for (Hashtable<String, String> htypes : m_types) {
                    motifnumber++;
                    System.out.println("motif number " + motifnumber);
                    Hashtable<String, List<PairDistanceInfo>> targetpairdistances = new Hashtable<>();

                    Enumeration<String> etypes = htypes.keys();
                    // these are the motif resnums, in the same order as the types
                    String[] restypes = new String[htypes.size()];
                    // Both arrays are filled from one enumeration, so restypes[k] is always the
                    // type of motifresnumlist[k]; the Hashtable order itself is not fixed, but
                    // both pair loops below use it consistently.
                    String[] motifresnumlist = new String[htypes.size()];
                    int motifrescount = 0;

                    while (etypes.hasMoreElements()) {
                        String motifresnum = etypes.nextElement();
                        motifresnumlist[motifrescount] = motifresnum;
                        restypes[motifrescount] = htypes.get(motifresnum);
                        motifrescount++;
                    }

                    // Every target residue that is an end of some in-tolerance edge, with a
                    // counter of how many motif pairs it is matched in.
                    Hashtable<String, Counter> targetrestab = new Hashtable<>();

                    //generate target edges for all pairs i<j of motif residues
                    for (int i = 0; i < restypes.length; i++) {
                        String type1 = restypes[i];
                        List<Coord> CAlist1 = CAlist_table.get(type1);

                        // Pairs are visited with i outer and j inner and i < j, so for n motif
                        // residues the order is (0,1), (0,2), ..., (0,n-1), (1,2), and so on; the
                        // later loops rely on this order.
                        for (int j = 0; j < restypes.length; j++) {
                            if (i < j) {
                                String type2 = restypes[j];
                                List<Coord> CAlist2 = CAlist_table.get(type2);
                                // a type that the target lacks gives no pairs
                                if (CAlist1 == null || CAlist2 == null) {
                                    continue;
                                }

                                //motif distance between type1 and type2
                                double md = m_motifpairdistances.get(motifresnumlist[i]).get(motifresnumlist[j]);

                                //loop through all coordinate pairs in CAlist1 and CAlist2
                                //and see if there is a distance match
                                for (Coord c1 : CAlist1) {
                                    for (Coord c2 : CAlist2) {
                                        // Skips a residue paired with itself, which happens when
                                        // both types are equal or when a residue has several ATOM
                                        // lines.
                                        if (c1.resnum.equals(c2.resnum)) {
                                            continue;
                                        }

                                        double td = c1.computeDistance(c2);

                                        // Keeps the pair when the target distance is within
                                        // TOLERANCE of the motif distance, bounds included;
                                        // isDistanceMatch applies the strict version later.
                                        if (td - TOLERANCE > md || md > td + TOLERANCE) {
                                            // outside tolerance
                                        } else {
                                            // Records the residue with a fresh zero counter;
                                            // counting happens only after all edges exist.
                                            targetrestab.put(c1.resnum, new Counter(0));
                                            targetrestab.put(c2.resnum, new Counter(0));

                                            // Edges are grouped by the concatenated types, so two
                                            // motif pairs with the same types, such as two "HD"
                                            // pairs, share one list holding edges close to either
                                            // motif distance; the loop below re-filters each pair
                                            // with its own distance. When both types are equal,
                                            // both orders (c1,c2) and (c2,c1) are added.
                                            String typepair = type1 + type2;
                                            List<PairDistanceInfo> pairdistancelist = targetpairdistances.get(typepair);

                                            if (pairdistancelist == null) {
                                                List<PairDistanceInfo> newlist = new ArrayList<>();
                                                targetpairdistances.put(typepair, newlist);
                                                PairDistanceInfo pdi = new PairDistanceInfo(td, c1.resnum, c2.resnum);
                                                newlist.add(pdi);
                                            } else {
                                                PairDistanceInfo pdi = new PairDistanceInfo(td, c1.resnum, c2.resnum);
                                                pairdistancelist.add(pdi);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    //collect matching target edges for each motif pair
                    List<List<PairDistanceInfo>> motiftargetmatches = new ArrayList<>();
                    // Builds one list per motif pair, in the same i < j order as above, keeping
                    // only edges that match that pair's own distance.
                    for (int i = 0; i < restypes.length; i++) {
                        String type1 = restypes[i];

                        for (int j = 0; j < restypes.length; j++) {
                            if (i < j) {
                                List<PairDistanceInfo> pairmatches = new ArrayList<>();
                                motiftargetmatches.add(pairmatches);

                                String type2 = restypes[j];

                                double md = m_motifpairdistances.get(motifresnumlist[i]).get(motifresnumlist[j]);

                                List<PairDistanceInfo> pairdistancelist = targetpairdistances.get(type1 + type2);

                                for (PairDistanceInfo pdi : pairdistancelist) {
                                    if (pdi.isDistanceMatch(md)) {
                                        pairmatches.add(pdi);
                                    }
                                }


                            }
                        }
                    }

                    // n motif residues give n(n-1)/2 groups; for example, 6 residues give 15.
                    assert (motiftargetmatches.size() == (htypes.size() * (htypes.size() - 1) / 2));

                    //the number of residues in the motif defines the maximum edges a node should have.
                    //track the residue counts in targetrestab,
                    //then prune edges with residue ids where the counter is smaller than the max


                    //get preliminary target residue counts
                    for (List<PairDistanceInfo> pdilist : motiftargetmatches) {
                        // A residue is counted at most once per group, so its final count is the
                        // number of motif pairs it has at least one edge in.
                        Hashtable<String, Boolean> resnumfound = new Hashtable<>();
                        Boolean Btrue = true;
                        for (PairDistanceInfo pdi : pdilist) {
                            resnumfound.put(pdi.resnum1, Btrue);
                            resnumfound.put(pdi.resnum2, Btrue);
                        }

                        Enumeration eresnum = resnumfound.keys();

                        while (eresnum.hasMoreElements()) {
                            String r = (String) eresnum.nextElement();
                            targetrestab.get(r).increment();
                        }
                    }

                    //saturated nodes should have motif residues-1 edges
                    int satneighbors = htypes.size() - 1;


                    // A residue in a full match must take part in n-1 motif pairs, so residues
                    // counted in fewer groups lose all their edges in every group. Counts are not
                    // recomputed after removal, so this is a single pass.
                    for (List<PairDistanceInfo> pdilist : motiftargetmatches) {
                        Enumeration<String> eresnum = targetrestab.keys();

                        while (eresnum.hasMoreElements()) {
                            String resnum = eresnum.nextElement();

                            if (targetrestab.get(resnum).count < satneighbors) {
                                //remove any edges attached to resnum
                                Object[] pdiarray = pdilist.toArray();

                                // Iterates over a copy, so removing from pdilist does not disturb
                                // the loop.
                                for (Object aPdiarray : pdiarray) {
                                    PairDistanceInfo pdi = (PairDistanceInfo) aPdiarray;
                                    if (pdi.resnum1.equals(resnum) || pdi.resnum2.equals(resnum)) {
                                        pdilist.remove(pdi);
                                    }
                                }
                            }
                        }
                    }

                    //create data structuring for doing combinations
                    boolean exhausted_all_edge_combinations = false;
                    // One index per motif pair, choosing which candidate edge of that group is in
                    // the current combination.
                    int[] edgeindex = new int[motiftargetmatches.size()];

                    for (int i = 0; i < edgeindex.length; i++) {
                        // A group with no edges means no combination can exist, so enumeration is
                        // skipped for this motif.
                        if (motiftargetmatches.get(i).size() < 1) {
                            System.out.println("No matches found for motif number " + motifnumber + " in target pdb " + pdb);
                            exhausted_all_edge_combinations = true;
                            break;
                        } else {
                            System.out.println("#Candidate target edges for " + i + " is " + motiftargetmatches.get(i).size());
                        }
                        edgeindex[i] = 0;
                    }

                    while (!exhausted_all_edge_combinations) {
                        //check that each group of edges shares a common first residue

                        int edgegroupindex = 0;
                        boolean founddifferentresnum = false;

                        String candidateresnums = "";

                        // Because of the pair order, the first n-1 groups all involve motif
                        // residue 0, the next n-2 involve residue 1, and so on; for n = 4 the
                        // blocks have sizes 3, 2 and 1. Within a block the chosen edges must share
                        // the same first residue, otherwise the combination is rejected.
                        for (int numedges = htypes.size() - 1; numedges > 0; numedges--) {
                            String commonresnum = motiftargetmatches.get(edgegroupindex).get(edgeindex[edgegroupindex]).resnum1;

                            for (int i = 0; i < numedges; i++) {
                                PairDistanceInfo pdi = motiftargetmatches.get(edgegroupindex + i).get(edgeindex[edgegroupindex + i]);
                                if (pdi.resnum1.equals(commonresnum) == false) {
                                    founddifferentresnum = true;
                                    break;
                                }
                            }

                            if (founddifferentresnum) {
                                break;
                            } else {
                                // Moves to the start of the next block.
                                edgegroupindex += numedges;
                                candidateresnums += commonresnum + ",";
                            }
                        }

                        //increment edgeindex[]
                        for (int i = 0; i < edgeindex.length; i++) {
                            // Counts like an odometer with index 0 fastest: a group at its last
                            // edge resets to 0 and carries into the next. Sizes 2 and 3 give
                            // [0,0], [1,0], [0,1], ..., [1,2], six combinations in all, and the
                            // last one is checked before the final carry ends the loop.
                            if (edgeindex[i] + 1 == motiftargetmatches.get(i).size()) {
                                if (i + 1 == edgeindex.length) {
                                    exhausted_all_edge_combinations = true;
                                    break;
                                }
                                edgeindex[i] = 0;
                            } else {
                                edgeindex[i]++;
                                break;
                            }
                        }

                    }


                    //recycle memory between motifs
                    System.gc();


                }  //for the Motifs of the PDB
            }  //for the PDB
        }



        /**
         * Finds all target residue pairs whose distances match the motif pair distances
         * and counts the candidate residue combinations that connect all motif edges
         */
        public void computeTargetDistances() {

            // Uses the same edge generation, filtering and pruning as computeTargetDistances_slow,
            // then builds combinations group by group, dropping partial ones early, and prints the
            // number of complete ones for each target and template line.
            Enumeration epdb = m_targetCA_types.keys();

            while (epdb.hasMoreElements()) {
                String pdb = (String) epdb.nextElement();
                System.out.println(pdb);


                Hashtable<String, List<Coord>> CAlist_table = m_targetCA_types.get(pdb);
                int motifnumber = 0;
                for (Hashtable<String, String> htypes : m_types) {
                    motifnumber++;
                    System.out.println("motif number " + motifnumber);
                    Hashtable<String, List<PairDistanceInfo>> targetpairdistances = new Hashtable<>();

                    Enumeration<String> etypes = htypes.keys();
                    // these are the motif resnums, in the same order as the types
                    String[] restypes = new String[htypes.size()];
                    String[] motifresnumlist = new String[htypes.size()];
                    int motifrescount = 0;

                    while (etypes.hasMoreElements()) {
                        String motifresnum = etypes.nextElement();
                        motifresnumlist[motifrescount] = motifresnum;
                        restypes[motifrescount] = htypes.get(motifresnum);
                        motifrescount++;
                    }

                    Hashtable<String, Counter> targetrestab = new Hashtable<>();

                    //generate target edges for all pairs i<j of motif residues
                    for (int i = 0; i < restypes.length; i++) {
                        String type1 = restypes[i];
                        List<Coord> CAlist1 = CAlist_table.get(type1);

                        for (int j = 0; j < restypes.length; j++) {
                            if (i < j) {
                                String type2 = restypes[j];
                                List<Coord> CAlist2 = CAlist_table.get(type2);
                                // a type that the target lacks gives no pairs
                                if (CAlist1 == null || CAlist2 == null) {
                                    continue;
                                }

                                //motif distance between type1 and type2
                                double md = m_motifpairdistances.get(motifresnumlist[i]).get(motifresnumlist[j]);

                                //loop through all coordinate pairs in CAlist1 and CAlist2
                                //and see if there is a distance match
                                for (Coord c1 : CAlist1) {
                                    for (Coord c2 : CAlist2) {
                                        if (c1.resnum.equals(c2.resnum)) {
                                            continue;
                                        }

                                        double td = c1.computeDistance(c2);

                                        if (td - TOLERANCE > md || md > td + TOLERANCE) {
                                            // outside tolerance
                                        } else {
                                            targetrestab.put(c1.resnum, new Counter(0));
                                            targetrestab.put(c2.resnum, new Counter(0));

                                            String typepair = type1 + type2;
                                            List<PairDistanceInfo> pairdistancelist = targetpairdistances.get(typepair);

                                            if (pairdistancelist == null) {
                                                List<PairDistanceInfo> newlist = new ArrayList<>();
                                                targetpairdistances.put(typepair, newlist);
                                                PairDistanceInfo pdi = new PairDistanceInfo(td, c1.resnum, c2.resnum);
                                                newlist.add(pdi);
                                            } else {
                                                PairDistanceInfo pdi = new PairDistanceInfo(td, c1.resnum, c2.resnum);
                                                pairdistancelist.add(pdi);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    //collect matching target edges for each motif pair
                    List<List<PairDistanceInfo>> motiftargetmatches = new ArrayList<>();
                    for (int i = 0; i < restypes.length; i++) {
                        String type1 = restypes[i];

                        for (int j = 0; j < restypes.length; j++) {
                            if (i < j) {
                                List<PairDistanceInfo> pairmatches = new ArrayList<>();
                                motiftargetmatches.add(pairmatches);

                                String type2 = restypes[j];

                                double md = m_motifpairdistances.get(motifresnumlist[i]).get(motifresnumlist[j]);

                                List<PairDistanceInfo> pairdistancelist = targetpairdistances.get(type1 + type2);

                                // A type pair with no in-tolerance edge has no list; its group
                                // stays empty and the motif is reported as unmatched below.
                                if (pairdistancelist != null) {
                                    for (PairDistanceInfo pdi : pairdistancelist) {
                                        if (pdi.isDistanceMatch(md)) {
                                            pairmatches.add(pdi);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    assert (motiftargetmatches.size() == (htypes.size() * (htypes.size() - 1) / 2));

                    //the number of residues in the motif defines the maximum edges a node should have.
                    //track the residue counts in targetrestab,
                    //then prune edges with residue ids where the counter is smaller than the max


                    //get preliminary target residue counts
                    for (List<PairDistanceInfo> pdilist : motiftargetmatches) {
                        Hashtable<String, Boolean> resnumfound = new Hashtable<>();
                        Boolean Btrue = true;
                        for (PairDistanceInfo pdi : pdilist) {
                            resnumfound.put(pdi.resnum1, Btrue);
                            resnumfound.put(pdi.resnum2, Btrue);
                        }

                        Enumeration eresnum = resnumfound.keys();

                        while (eresnum.hasMoreElements()) {
                            String r = (String) eresnum.nextElement();
                            targetrestab.get(r).increment();
                        }
                    }

                    //saturated nodes should have motif residues-1 edges
                    int satneighbors = htypes.size() - 1;


                    for (List<PairDistanceInfo> pdilist : motiftargetmatches) {
                        Enumeration<String> eresnum = targetrestab.keys();

                        while (eresnum.hasMoreElements()) {
                            String resnum = eresnum.nextElement();

                            if (targetrestab.get(resnum).count < satneighbors) {
                                //remove any edges attached to resnum
                                Object[] pdiarray = pdilist.toArray();

                                for (Object aPdiarray : pdiarray) {
                                    PairDistanceInfo pdi = (PairDistanceInfo) aPdiarray;
                                    if (pdi.resnum1.equals(resnum) || pdi.resnum2.equals(resnum)) {
                                        pdilist.remove(pdi);
                                    }
                                }
                            }
                        }
                    }


                    //build combinations, starting from the first edge group

                    boolean notenoughedges = false;
                    // Each candidate maps a target residue number to the number of chosen edges
                    // touching it.
                    List<Hashtable<String, Counter>> candidates = new ArrayList<>();

                    for (int i = 0; i < motiftargetmatches.size(); i++) {
                        if (motiftargetmatches.get(i).size() < 1) {
                            System.out.println("No matches found for motif number " + motifnumber + " in target pdb " + pdb);
                            notenoughedges = true;
                            break;
                        } else {
                            System.out.println("#Candidate target edges for " + i + " is " + motiftargetmatches.get(i).size());
                        }
                    }

                    if (!notenoughedges) {
                        List<PairDistanceInfo> firstedges = motiftargetmatches.get(0);

                        // Creates one starting candidate per edge of the first group, with each
                        // end counted once.
                        for (PairDistanceInfo firstedge : firstedges) {
                            Hashtable<String, Counter> resnum_count = new Hashtable<>();

                            resnum_count.put(firstedge.resnum1, new Counter(1));
                            resnum_count.put(firstedge.resnum2, new Counter(1));

                            candidates.add(resnum_count);
                        }

                        // A residue in a full match touches one edge to each other motif residue,
                        // so it has at most n-1 edges.
                        int maxedges = htypes.size() - 1;

                        // Each stage extends every surviving candidate with every edge of the next
                        // group, so before filtering the list can grow by a factor of the group
                        // size at each step.
                        for (int i = 1; i < motiftargetmatches.size(); i++) {
                            List<PairDistanceInfo> pdilist = motiftargetmatches.get(i);

                            List<Hashtable<String, Counter>> newcandidates = new ArrayList<>();

                            for (Hashtable<String, Counter> res_count : candidates) {
                                for (PairDistanceInfo pdi : pdilist) {
                                    Hashtable<String, Counter> new_res_count = new Hashtable<>();

                                    // Deep copy with new Counter objects, since incrementing a
                                    // shared Counter would change the parent candidate and every
                                    // other branch built from it.
                                    Set set = res_count.entrySet();
                                    for (Object aSet : set) {
                                        Map.Entry entry = (Map.Entry) aSet;

                                        new_res_count.put((String) entry.getKey(), new Counter(((Counter) entry.getValue()).count));
                                    }

                                    Counter c1 = new_res_count.get(pdi.resnum1);
                                    if (c1 == null) {
                                        new_res_count.put(pdi.resnum1, new Counter(1));
                                    } else {
                                        c1.increment();
                                        // A residue with more than n-1 edges cannot fit a full
                                        // match, so the branch is dropped.
                                        if (c1.count > maxedges) {
                                            continue;
                                        }
                                    }

                                    Counter c2 = new_res_count.get(pdi.resnum2);
                                    if (c2 == null) {
                                        new_res_count.put(pdi.resnum2, new Counter(1));
                                    } else {
                                        c2.increment();
                                        if (c2.count > maxedges) {
                                            continue;
                                        }
                                    }

                                    // More than n distinct residues cannot form an n-residue
                                    // match. Counts are keyed by residue number only, so which
                                    // motif position a residue fills is not checked here.
                                    if (new_res_count.size() <= htypes.size()) {
                                        newcandidates.add(new_res_count);
                                    }
                                }
                            }


                            // Only extended candidates survive; candidates that found no
                            // acceptable edge in this group are gone.
                            candidates = newcandidates;

                            System.out.println("Number of candidates, stage " + i + ":" + candidates.size());
                        }


                        //a solution has every residue connected to all other motif residues
                        int numsolutions = 0;
                        for (Hashtable<String, Counter> res_count : candidates) {
                            int sum = 0;

                            Object[] counts = res_count.values().toArray();

                            for (Object count : counts) {
                                sum += ((Counter) count).count;
                            }

                            // Each of the n(n-1)/2 groups adds one edge with two ends, so a full
                            // match sums to n(n-1); for example, n = 3 with edges 28-70, 28-72 and
                            // 70-72 gives counts 2, 2 and 2 and a sum of 6.
                            if (sum == (maxedges + 1) * maxedges) {
                                numsolutions++;
                            }
                        }

                        System.out.println("Number of possible solutions: " + numsolutions);


                        System.gc();
                    }

                }  //for the Motifs of the PDB
            }  //for the PDB
        }
    }

}
