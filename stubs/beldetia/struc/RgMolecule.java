/* Stand-in for the chemistry toolkit (not available here): an R-group query molecule; the chemistry is done by CDK. */
package beldetia.struc;

/**
 * R-group molecule. None of the stand-in's formats holds R-group definitions, so its importers
 * never make one; the type exists for the callers' type tests.
 */
public class RgMolecule extends Molecule {
}
