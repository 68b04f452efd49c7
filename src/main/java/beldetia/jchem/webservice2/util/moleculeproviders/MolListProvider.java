/*
 * Serves an in-memory collection of molecules to the AbstractImportMoleculeProvider base class as
 * pages of 100. The constructor scans every molecule once to count them and to collect the
 * property statistics used for the column headers. It then optionally wraps the input so that
 * groups of molecules are fused into single molecules as they are iterated. The factory methods
 * convert plain Molecule objects to ChMolecule first. Iterator inputs are copied into a list
 * because the scan and the later paging each need their own full pass.
 */
package beldetia.jchem.webservice2.util.moleculeproviders;

import beldetia.jchem.simpledb.v2.AbstractImportMoleculeProvider;
import beldetia.jchem.webservice2.util.importutil.DefaultTypeResolver;
import beldetia.jchem.webservice2.util.importutil.PropertyStatistics2HeaderInfo;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2chapi.util.AbstractCloseableIterator;
import beldetia.jchem.ws2chapi.util.CloseableIterator;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;
import beldetia.jchem.ws2common.importer.TypeResolver;
import beldetia.struc.Molecule;

import com.google.common.base.Function;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MolListProvider extends AbstractImportMoleculeProvider {
    /**
     * Number of molecules per list returned by getData's iterator.
     */
    private static final int PAGE_SIZE = 100;
    private static final TypeResolver TYPE_RESOLVER = new DefaultTypeResolver();
    private static final Function<Molecule, ChMolecule> TRANSFORMER = ChMolecule.fromMolecule();
    private final Iterable<ChMolecule> input;
    /**
     * Set by the constructor to the number of unfused input molecules and reported by countAll.
     */
    private Integer count = null;

    private final PropertiesStatistics stats = new PropertiesStatistics();

    public MolListProvider(ChMolecule mol) {
        this(Lists.newArrayList(mol));
    }

    public static MolListProvider newMolList(Molecule mol) {
        return new MolListProvider(TRANSFORMER.apply(mol));
    }

    public MolListProvider(final Iterator<ChMolecule> molecules, final int fusePartitionSize) {
        // Copied to a list because scanCols would otherwise exhaust the iterator before paging.
        this(Lists.newArrayList(molecules), fusePartitionSize);
    }

    public MolListProvider(Iterator<ChMolecule> molecules) {
        this(Lists.newArrayList(molecules));
    }

    public static MolListProvider newMolList(Iterator<? extends Molecule> molecules) {
        return new MolListProvider(Iterators.transform(molecules, TRANSFORMER));
    }

    public MolListProvider(Iterable<ChMolecule> molecules) {
        this(molecules, 0);
    }

    public MolListProvider(final Iterable<ChMolecule> molecules, final int fusePartitionSize) {
        // Counts and statistics come from the unfused input. For example, 250 molecules with
        // partition size 100 give a count of 250, though paging yields 3 fused molecules.
        count = scanCols(molecules);
        // A partition of 0 or 1 molecule has nothing to fuse, so the input is used directly.
        if (fusePartitionSize == 0 || fusePartitionSize == 1) {
            input = molecules;
        } else {
            // a positive size fuses each partition of that size, a negative one fuses all molecules into one
            input = new Iterable<ChMolecule>() {
                @Override
                public Iterator<ChMolecule> iterator() {
                    return new AbstractIterator<ChMolecule>() {
                        // A negative size makes the whole input a single element, so computeNext
                        // fuses every molecule into one.
                        private final Iterator delegate = fusePartitionSize > 0
                                ? Iterators.partition(molecules.iterator(), fusePartitionSize)
                                : ImmutableList.of(molecules).iterator();

                        @Override
                        protected ChMolecule computeNext() {
                            if (!delegate.hasNext()) {
                                return endOfData();
                            }
                            ChMolecule next = null;
                            // The group's first molecule is the seed; each later one is fused into
                            // it and the result is rewrapped in a new ChMolecule.
                            for (ChMolecule mol : (Iterable<ChMolecule>) delegate.next()) {
                                if (next == null) {
                                    next = mol;
                                } else {
                                    final Molecule currentMol = next.getMolecule();
                                    currentMol.fuse(mol.getMolecule());
                                    // The seed's additional-data map is reused, and only keys it
                                    // lacks are added from the later molecule, so earlier values
                                    // win: {a=1} and {a=2,b=3} give {a=1,b=3}.
                                    final Map<String, Object> additionalData = next.getAdditionalData();
                                    next = new ChMolecule(currentMol);
                                    additionalData.putAll(
                                            Maps.difference(additionalData, mol.getAdditionalData()).entriesOnlyOnRight()
                                    );
                                    next.setAdditionalData(additionalData);
                                }
                            }
                            // Reached when a group is empty, for example with a negative size and
                            // empty input.
                            if (next == null) {
                                return endOfData();
                            } else {
                                return next;
                            }
                        }
                    };
                }
            };
        }
    }

    public static MolListProvider newMolList(Iterable<? extends Molecule> molecules) {
        return new MolListProvider(Iterables.transform(molecules, TRANSFORMER));
    }

    /**
     * Feeds each molecule's additional data to stats through DefaultTypeResolver while counting.
     */
    private int scanCols(Iterable<ChMolecule> mols) {
        int count = 0;
        for (ChMolecule mol : mols) {
            stats.updateAll(mol.getAdditionalData(), TYPE_RESOLVER);
            count++;
        }
        return count;
    }

    @Override
    protected CloseableIterator<List<ChMolecule>> getData() {
        return new AbstractCloseableIterator<List<ChMolecule>>() {
            // The last page may be shorter: 250 molecules give pages of 100, 100 and 50.
            private Iterator<List<ChMolecule>> delegate = Iterables.partition(MolListProvider.this.input, PAGE_SIZE).iterator();

            @Override
            public int countAll() {
                return count;
            }

            @Override
            public void close() throws IOException {
            }

            @Override
            protected List<ChMolecule> computeNext() {
                return delegate.hasNext() ? delegate.next() : endOfData();
            }
        };
    }

    @Override
    protected Map<String, HeaderInfo> getDataColumnHeaders() {
        return PropertyStatistics2HeaderInfo.getHeaders(stats);
    }
}
