/* Stand-in for the chemistry toolkit (not available here): a grid-valued property type; the chemistry is done by CDK. */
package beldetia.marvin.modules.mprop;

/**
 * Grid-valued (volumetric) property value; the stand-in's readers never produce one.
 */
public class VolumetricData {
}
