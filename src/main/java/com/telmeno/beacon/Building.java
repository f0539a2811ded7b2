/*
 * Groups a building's floor records, its per-type upload tasks and its map resources, and answers
 * lookups over them. Floor records live in a list set from outside. Upload tasks are kept in a
 * separate map keyed by each task's tag, and the two collections are not linked. buildUpdateLog
 * joins a log upload found on disk with the task registered for the same type code into one
 * sequential task. The floor lookups scan the list in order and return the first match.
 */
package com.telmeno.beacon;

import com.telmeno.d.d.bluespot.BluespotPack;
import com.telmeno.d.d.bluespot.BuildingCoverageDownload;
import com.telmeno.d.d.bluespot.GraphSession;
import com.telmeno.d.d.bluespot.MeasurementLogUpload;
import com.telmeno.d.d.bluespot.ModifiedDataUpload;
import com.telmeno.d.d.bluespot.SequentialSyncTask;
import com.telmeno.d.d.bluespot.SiteBundle;
import com.telmeno.d.d.bluespot.TextUploadTask;
import com.telmeno.storage.FileUtils;
import com.telmeno.storage.StorageDirs;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Building {
	private BluespotPack boundary;
	private BuildingCoverageDownload navigationData;
	private SiteBundle coordinateSystem;
	private List<FloorNode> nodes;
	private GraphSession origin;

	/**
	 * Keyed by getTag(), so adding a second task with the same tag replaces the first.
	 */
	private Map<String, ModifiedDataUpload> nodesById = new HashMap<String, ModifiedDataUpload>();

	private int buildingNumber;
	private String buildingName;
	
	public void addNode(ModifiedDataUpload node) {
		nodesById.put(node.getTag(), node); 
	}

	/**
	 * Returns null only when both parts are missing; otherwise either part may still be null
	 * inside the returned task. The one type code selects both the log subdirectory and the
	 * registered task.
	 */
	public SequentialSyncTask buildUpdateLog(String targetTypeCode, final String identifier, final String updateServiceUrl) {
		final TextUploadTask mapPackage = this.createMapPackage(targetTypeCode, identifier, updateServiceUrl);
		final ModifiedDataUpload updateRunner = getNodeById(targetTypeCode);
		return (mapPackage == null && updateRunner == null) ? null : (new SequentialSyncTask(mapPackage, updateRunner) {
			@Override
			public String getName() { 
				return "Logs update"; 
			}
		});
	}

	// returns null when no log directory exists for this building
	public TextUploadTask createMapPackage(String typeCode, final String identifier, final String serverUrl) {
		// The path is the coordinate system's logs dir, then the type code, then the building
		// number, so the coordinate system must be set first; e.g. type code T and building 3 give
		// logsdir/T/3.
		final String path = StorageDirs.logsDir(getCoordinateSystem()) + "/" + typeCode + "/" + getBuildingNumber();
		return !FileUtils.fileExists(path) ? null : (new MeasurementLogUpload(path, serverUrl, identifier));
	}

	public BluespotPack getBoundary() { return boundary; }
	public BuildingCoverageDownload getNavigationData() { return navigationData; }
	public ModifiedDataUpload getDefaultNode() { return getNodeById(TrackLog.CONSTITUTIVE_TYPE); }
	public ModifiedDataUpload getNodeById(String id) { return nodesById.get(id); }
	public Collection<ModifiedDataUpload> getNodeCollection() { return nodesById.values(); }
	/**
	 * Picks the first floor at level 0, failing that the first listed floor, and with an empty
	 * list null; e.g. levels [2, 1] give the level-2 floor.
	 */
	public FloorNode getGroundNode() { 
		FloorNode groundFloor = null; 
		for (FloorNode node : this.getNodes()) {
			if (node.getFloorLevel() == 0) { 
				groundFloor = node; 
				break; 
			}
		}
		return (groundFloor == null && this.getNodes().size() > 0) ? this.getNodes().get(0) : groundFloor; 
	} // getGroundNode
	
	public SiteBundle getCoordinateSystem() { return coordinateSystem; }
	/**
	 * Matches by exact double equality against getElevation(), which adds the site's version and
	 * priority to the base elevation, so callers must pass that computed value, not the base.
	 */
	public FloorNode findNodeByElevation(double elevation) { 
		for (FloorNode node : nodes) { 
			if (node.getElevation() == elevation) { return node; } 
		} 
		return null; 
	}
	public FloorNode findNodeByCellId(int cell_id) {
		for (FloorNode node : nodes) { 
			if (node.getCellId() == cell_id) { return node; }
		}
		return null;
	}
	public List<FloorNode> getNodes() { return nodes; }
	public GraphSession getOrigin() { return origin; }
	public int getBuildingNumber() { return buildingNumber; }
	public String getBuildingName() { return buildingName; }
	/**
	 * Starts from -1000, so an empty floor list yields -1000.
	 */
	public int getMaxFloorLevel() { int max = -1000; for (FloorNode n : this.getNodes()) { if (n.getFloorLevel() > max) { max = n.getFloorLevel(); } } return max; }
	/**
	 * Mirror of the maximum: an empty floor list yields 1000.
	 */
	public int getMinFloorLevel() { int min = 1000; for (FloorNode n : this.getNodes()) { if (n.getFloorLevel() < min) { min = n.getFloorLevel(); } } return min; }
	
	public void setBoundary(BluespotPack boundary) { this.boundary = boundary; }
	public void setNavigationData(BuildingCoverageDownload navigationData) { this.navigationData = navigationData; }
	public void setCoordinateSystem(SiteBundle coordinateSystem) { this.coordinateSystem = coordinateSystem; }
	public void setNodes(List<FloorNode> nodes) { this.nodes = nodes; }
	public void setOrigin(GraphSession origin) { this.origin = origin; }
	public void setBuildingNumber(int buildingNumber) { this.buildingNumber = buildingNumber; }
	public void setBuildingName(String buildingName) { this.buildingName = buildingName; }

} // Building
