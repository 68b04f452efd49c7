/* Stand-in for the chemistry toolkit (not available here): a reaction; the chemistry is done by CDK. */
package beldetia.struc;

import java.io.IOException;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.ReactionRole;
import org.openscience.cdk.depict.Depiction;
import org.openscience.cdk.depict.DepictionGenerator;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

/**
 * A reaction (a CDK reaction, read from reaction SMILES). As a Molecule it is all atoms of its
 * reactants, agents and products together. SDF cannot hold a reaction, so every text format but
 * "smarts" ("mrv" and "sdf" included) writes it as reaction SMILES, which the importer reads back.
 */
public class RxnMolecule extends Molecule {
    private final IReaction reaction;

    public RxnMolecule(IReaction reaction) {
        super(allComponents(reaction));
        this.reaction = reaction;
    }

    @Override
    public boolean isReaction() {
        return true;
    }

    @Override
    public Molecule cloneMolecule() {
        try {
            RxnMolecule clone = new RxnMolecule((IReaction) reaction.clone());
            clone.setName(getName());
            clone.properties.putAll(properties);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public String toFormat(String format) throws IOException {
        String key = format == null ? "" : formatKey(format);
        try {
            if ("smarts".equals(key)) {
                return toSmarts();
            }
            if (isExportFormat(key) && !"png".equals(key)) {
                return withName(new SmilesGenerator(SmiFlavor.Canonical).create(reaction));
            }
        } catch (CDKException e) {
            throw new IOException(e.getMessage(), e);
        }
        throw new IOException("Unsupported export format: " + format);
    }

    @Override
    Depiction depict(DepictionGenerator generator) throws CDKException {
        try {
            return generator.depict((IReaction) reaction.clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private String toSmarts() throws CDKException {
        IAtomContainer all = aromatize(copy(getAtomContainer()));
        QueryAtomContainer query = QueryAtomContainer.create(all,
                Expr.Type.ELEMENT, Expr.Type.IS_AROMATIC, Expr.Type.ALIPHATIC_ORDER);
        // The SMARTS writer puts the '>' separators from the role of each atom.
        int index = 0;
        index = setRole(query, index, reaction.getReactants(), ReactionRole.Reactant);
        index = setRole(query, index, reaction.getAgents(), ReactionRole.Agent);
        setRole(query, index, reaction.getProducts(), ReactionRole.Product);
        return Smarts.generate(query);
    }

    private static int setRole(IAtomContainer query, int index, IAtomContainerSet components, ReactionRole role) {
        for (IAtomContainer component : components.atomContainers()) {
            for (int i = 0; i < component.getAtomCount(); i++) {
                query.getAtom(index++).setProperty(CDKConstants.REACTION_ROLE, role);
            }
        }
        return index;
    }

    private static IAtomContainer allComponents(IReaction reaction) {
        IAtomContainer all = reaction.getBuilder().newAtomContainer();
        for (IAtomContainerSet components : new IAtomContainerSet[] {reaction.getReactants(), reaction.getAgents(), reaction.getProducts()}) {
            for (IAtomContainer component : components.atomContainers()) {
                all.add(component);
            }
        }
        return all;
    }
}
