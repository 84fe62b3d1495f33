package com.garvanix.common.remote.core.aas;

public class FederalArtifact {
    /**
	 * A holder for the artifact plus idp name
	 * */
	private Object artifact;
	private String idp;
	/**
	 * Both values are kept as given; neither is checked for null.
	 */
	public FederalArtifact(Object artifact , String idpName){
		this.artifact=artifact;
		this.idp=idpName;
	}
	public Object getArtifact() {
		return artifact;
	}
	public String getIdp() {
		return idp;
	}
	
}
