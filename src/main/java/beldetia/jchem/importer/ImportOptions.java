package beldetia.jchem.importer;

public class ImportOptions {	
	/**
	 * The defaults apply only with the no-argument constructor; the full constructor overwrites
	 * all of them except the stored-id pair.
	 */
	private boolean setChiralFlag = false;
	private boolean emptyStructuresAllowed = true;
	private boolean storeImportedId = false;
	private String importedIdName = null;
	private int commitInterval = 1;
	
	public ImportOptions() {		
	}
	
	/**
	 * This class represents the options for an importer
	 * @param haltOnError not used
	 * @param setChiralFlag whether the chiral flag is set on the imported structures
	 * @param emptyStructureAllowed Indicates if empty molecules are allowed in the database
	 * @param storeImportedId If true, the imported id is stored under <code>importedIdName</code>
	 * @param importedIdName {@link UpdateHandler#setROWID(String)} 
	 * @param commitInterval number of records committed in one transaction
	 */
	public ImportOptions(boolean haltOnError, boolean setChiralFlag,
			boolean emptyStructureAllowed, boolean storeImportedId, String importedIdName, int commitInterval) {
		// The stored-id name is validated only when storing is requested; otherwise
		// storeImportedId stays false and the name stays null whatever was passed.
		if (storeImportedId) {
			if (importedIdName == null || "".equals(importedIdName)) {
				throw new IllegalArgumentException("If storeImportedId is set, import name must be specified");
			}
			
			this.storeImportedId = true;
			this.importedIdName = importedIdName;
		}
		
		this.emptyStructuresAllowed = emptyStructureAllowed;
		this.setChiralFlag = setChiralFlag;
		// Not validated here; ImportBatchStatus sizes its arrays by this value, so it must be at
		// least 1 for records to be added.
		this.commitInterval = commitInterval;
	}

	public boolean isSetChiralFlag() {
		return setChiralFlag;
	}

	public boolean isEmptyStructuresAllowed() {
		return emptyStructuresAllowed;
	}

	public boolean isStoreImportedId() {
		return storeImportedId;
	}

	public String getImportedIdName() {
		return importedIdName;
	}

	public int getCommitInterval() {
		return commitInterval;
	}

	public void setSetChiralFlag(boolean setChiralFlag) {
		this.setChiralFlag = setChiralFlag;
	}

	public void setEmptyStructuresAllowed(boolean emptyStructuresAllowed) {
		this.emptyStructuresAllowed = emptyStructuresAllowed;
	}

	public void setCommitInterval(int commitInterval) {
		this.commitInterval = commitInterval;
	}

    
	
}
