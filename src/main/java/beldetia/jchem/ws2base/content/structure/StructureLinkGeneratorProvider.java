package beldetia.jchem.ws2base.content.structure;

/**
 * Provider of the links that point at structure content; the program registers it as a bean and
 * the molecule providers hand it on. It has no members of its own.
 */
public class StructureLinkGeneratorProvider {
}
