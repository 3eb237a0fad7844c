/*
 * Holds one polygon with its selection flag, team and a label made of the team, a line separator
 * and the index; team "B" with index 3 gives "B", the separator, then "3". New areas start
 * selected, with an empty polygon.
 */
package gisdata.FieldMap;

import com.esri.core.geometry.Polygon;

public class Area {
	public Polygon area;
	public int index;
	public int id = -1;
	public int labelID = -1;
	public boolean isSelected;
	public String team;
	public int teamIndex;
	private String label;

	public Area(int i) {
		index = i;
		area = new Polygon();
		isSelected = true;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean selected) {
		isSelected = selected;
	}

	public boolean isValid() {
		// A new area is invalid until points are added, since the constructor starts the polygon
		// empty.
		return area != null && !area.isEmpty();
	}

	public String getLabel() {
		return label;
	}

	public String getTeam() {
		return team;
	}

	public void setTeam(String team) {
		this.team = team;
		// The label is rebuilt on each team change and stays null until the first setTeam.
		label = getAreaName(team, Integer.toString(index)).toString();
	}

	private static StringBuilder getAreaName(String team, String day) {
		StringBuilder sb = new StringBuilder();
		sb.append(team);
		sb.append(PobudeActivity.LINE_SEPARATOR);
		sb.append(day);
		return sb;
	}
}
