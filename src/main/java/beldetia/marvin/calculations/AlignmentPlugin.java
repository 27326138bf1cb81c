/*
 * Gives the input molecule 3D coordinates if it lacks them, splits it into components and marks
 * each component that holds a selected atom. With the MCS properties and exactly two components it
 * runs a matched-pair alignment whose flexibility mode follows those marks. Otherwise every
 * component goes to a general alignment configured from the plugin's fields. Either path replaces
 * the input molecule with the aligned result and stores a Tanimoto score, while failures leave a
 * warning message and make run return false. Setters and setParameters only change fields that run
 * reads, so they take effect only when called before run.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.alignment.Alignment;
import beldetia.marvin.alignment.AlignmentAccuracyMode;
import beldetia.marvin.alignment.AlignmentException;
import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.alignment.AlignmentProperties.FlexibilityMode;
import beldetia.marvin.alignment.MMPAlignment;
import beldetia.marvin.alignment.MMPAlignmentProperties;
import beldetia.marvin.alignment.MMPAlignmentResult;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Properties;

/**
 * 3D Alignment calculator plugin
 */
public final class AlignmentPlugin extends CalculatorPlugin {
    public static final int STEP_DEFAULT = 2000;
    private Molecule inputMolecule;
    private String warningMessage;
    /**
     * Ring settings are passed to the general alignment only; the matched-pair path ignores them.
     */
    private int ringRotatableBondCount = 8;
    private int flexibleRingSize = 8;
    private AlignmentAccuracyMode accuracyMode = AlignmentAccuracyMode.ACCURATE;
    private MProgressMonitor progressMonitor;
    /**
     * Defaults to the MCS properties, so a two-component input takes the matched-pair path unless
     * setParameters picks another calculation type.
     */
    private AlignmentProperties properties = AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE_MCS;
    private double volumeTanimoto = 0;
    private int conformerCount = 4;
    
    /**
     * The weight passed to the MMPAlignment properties.
     */
    private final double mmpWeight = 0.3;

    @Override
    public boolean handlesMultiFragmentMolecules() {
        return true;
    }
        
    public String getProductName() {
        return "3D Alignment";
    }
    
    public Object[] getResultTypes() {
        return new Object[] { "Alignment" };
    }
    
    protected void setInputMolecule(Molecule mol) throws PluginException {
        inputMolecule = mol;
    }
    
    public void setProgressMonitor(MProgressMonitor m) {
        progressMonitor = m;
    }
    
    public String getWarningMessage() {
        return warningMessage;
    }
    
    /**
     * Before run, or after a failed run, this is the input molecule, cleaned to 3D if run got that
     * far; a successful run replaces it with the aligned result.
     */
    public Molecule getResultMolecule() throws PluginException {
        return inputMolecule;
    }

    public double getVolumeTanimoto() {
        return volumeTanimoto;
    }
    
    public void setAccuracyMode(AlignmentAccuracyMode mode) throws PluginException {
        accuracyMode = mode;
    }
    
    public void setRingFlexibility(int flexibleRingSize, int ringRotatableBondCount) {
        this.ringRotatableBondCount = ringRotatableBondCount;
        this.flexibleRingSize = flexibleRingSize;
    }
        
    /**
     * Kept for compatibility; the value is ignored.
     */
    @Deprecated
    public void setMinimumCommonSize(int minimumCommonSize) throws PluginException {
    }
    
    @Override
    public void setParameters(Properties p) throws PluginException {
        // Matching is case-insensitive; "cxn" and "phr" select the same properties, and any other
        // value keeps the current ones.
        String type = p.getProperty("calctype", "cxn").toLowerCase();
        if(type.equals("cxn")) {
            properties = AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE;
        } else if(type.equals("mcs")) {
            properties = AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE_MCS;
        } else if(type.equals("phr")) {
            properties = AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE;
        }
        
        // Both "confcount" and "mode" must be present and numeric: Properties.get ignores defaults
        // and returns null for a missing key, and parseInt throws NumberFormatException on null or
        // non-numeric text.
        String value = (String)p.get("confcount");
        conformerCount = Integer.parseInt(value);
        
        value = (String)p.get("mode");
        // 0 gives FAST, 1 NORMAL, 2 ACCURATE; any other number keeps the previous mode.
        int val = Integer.parseInt(value);
        if(val == 0) {
            accuracyMode = AlignmentAccuracyMode.FAST;
        } else if(val == 1) {
            accuracyMode = AlignmentAccuracyMode.NORMAL;
        } else if(val == 2) {
            accuracyMode = AlignmentAccuracyMode.ACCURATE;
        }
    }

    @Override
    public boolean run() throws PluginException {
        warningMessage = "";
        
        if(inputMolecule.getDim() != 3) {
            // Cleans in place, so the caller's molecule itself gains 3D coordinates.
            Cleaner.clean(inputMolecule, 3, "");
        }
        
        Molecule[] mols = MolGeom.breakMol(inputMolecule);
        // Bit i ends up true if component i has any selected atom: each atom overwrites the bit,
        // and the loop stops at the first selected one. For atoms unselected, selected,
        // unselected, it stops at the second atom with the bit true.
        BitSet flags = new BitSet();
        for (int i = 0; i < mols.length; i++) {
            for (int j = 0; j < mols[i].getAtomCount(); j++) {
                flags.set(i, mols[i].getAtom(j).isSelected());
                if (flags.get(i)) {
                    break;
                }
            }
        }
        // Exactly two components with the MCS properties use the matched-pair path.
        if(properties == AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE_MCS &&
                mols.length == 2) {
            Molecule ref = mols[0];
            Molecule candidate = mols[1];
            if(!flags.get(0) && flags.get(1)) {
                //if only the second is selected (kept rigid) then put it into the first place
                ref = mols[1];
                candidate = mols[0];
            }
                
            // No selected component leaves both flexible and two make both rigid. With one, the
            // swap above has already put the selected component first.
            FlexibilityMode mode = FlexibilityMode.KEEP_BOTH_FLEXIBLE;
            if(flags.cardinality() == 2) {
                mode = FlexibilityMode.KEEP_BOTH_RIGID;
            }
            if(flags.cardinality() == 1) {
                mode = FlexibilityMode.KEEP_FIRST_RIGID_SECOND_FLEXIBLE_EXTRA;
            }
            MMPAlignmentProperties mmpProperties = new MMPAlignmentProperties(mode, accuracyMode, mmpWeight);
            
            MMPAlignment alignment = new MMPAlignment(ref, candidate, mmpProperties);
            try {
                MMPAlignmentResult result = alignment.calculate();
                inputMolecule = result.toMolecule();
                volumeTanimoto = result.getShapeTanimoto();
                return true;
            } catch (Exception e) {
                warningMessage = e.getMessage();
                return false;
            }
        }

        Alignment alignment = new Alignment(properties);
        alignment.setFlexibleRingRotatableBondCount(ringRotatableBondCount);
        alignment.setFlexibleRingSize(flexibleRingSize);
        alignment.setLicenseEnvironment(licenseEnvironment);
        alignment.setMode(accuracyMode);
        alignment.setConformerCount(conformerCount);
        if(progressMonitor != null) {
            alignment.setProgressMonitor(progressMonitor);
        }
        try {
            // The second argument is true only for components without a selected atom; only the
            // first component gets false as the third argument.
            alignment.addMolecule(mols[0], !flags.get(0), false);
            for (int i = 1; i < mols.length; i++) {
                alignment.addMolecule(mols[i], !flags.get(i), true);
            }
            // Constraints are added after all components are registered and before align runs.
            alignment.addConstraintsFromUserMappedAtoms();
            alignment.align();
            // The aligned components come back together as fragments of one molecule, which
            // becomes the result.
            inputMolecule = alignment.getAlignedMoleculesAsFragments();
            volumeTanimoto = alignment.tanimoto();
            return true;
        } catch (AlignmentException e) {
            warningMessage = e.getMessage();
            return false;
        }
    }

    @Override
    public void standardize(Molecule mol) {
    	mol.ungroupSgroups();
    }
    
}
