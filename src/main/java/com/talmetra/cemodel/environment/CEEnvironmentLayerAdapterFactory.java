/*
 * Builds the SWT inspector for environment layers from their adaptable field list. Each visible
 * field becomes a label-input row, placed either directly in the inspector or inside a titled
 * group chosen by the static groups map, and all rows share one label width. For light layers, the
 * initial enabled state of the time rows and the ambient-occlusion radius row is set from the
 * current enum values. Combo listeners are then attached that redo this enabling when the user
 * changes the sun position source or the radius mode. The refresh helpers find rows by walking
 * group children as label/input pairs and matching the label text.
 */
package com.talmetra.cemodel.environment;

import java.util.HashMap;
import java.util.Map;

import org.corebounce.adapters.EnumAdapter;
import org.corebounce.adapters.IControlCallback;
import org.corebounce.adapters.ObjectAdapterFactory;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.Flags;
import org.corebounce.caf.I18Ncaf;
import org.corebounce.caf.IAdaptableObject;
import org.corebounce.lib3d2.state.C3DLightState;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class CEEnvironmentLayerAdapterFactory extends ObjectAdapterFactory {


	/**
	 * Maps a field name to the title of its group; fields absent from the map go straight into the
	 * inspector. Keys must match field names exactly.
	 */
	public static Map<String, String> groups = new HashMap<String, String>();
	public static final String SUN_GROUP = "Sun position";
	public static final String LUM_GROUP = "Luminance levels";
	public static final String SHADOW_GROUP = "Shadow properties";
	public static final String AMBIENT_GROUP = "Ambient occlusion properties";
	public static final String PANORAMA_GROUP = "Panorama properties";
	
	
	
	static{
		groups.put("Sun position source", SUN_GROUP);
		groups.put("Time", SUN_GROUP);
		groups.put("Time Zone", SUN_GROUP);
		groups.put("Month", SUN_GROUP);
		groups.put("Solar elevation angle", SUN_GROUP);
		groups.put("Solar azimuth angle", SUN_GROUP);
		
		groups.put("Solar intensity", LUM_GROUP);
		groups.put("Ambient intensity", LUM_GROUP);
		groups.put("Ambient occlusion attenuation", LUM_GROUP);
		groups.put("Shadow attenuation", LUM_GROUP);
		
		groups.put("Shadow quality", SHADOW_GROUP);
		
		groups.put("Radius mode", AMBIENT_GROUP);
		groups.put("Ambient occlusion radius", AMBIENT_GROUP);
		groups.put("Ambient occlusion samples", AMBIENT_GROUP);
		
		groups.put("Environment Map", PANORAMA_GROUP);
		groups.put("Reflection Map", PANORAMA_GROUP);
		groups.put("Visibility", PANORAMA_GROUP);

	}

	
	public static void createInputFields(Composite inspector, IAdaptableObject layer, IControlCallback callback){
		
		// UIContainers collects the groups created below in its map, keyed by group title, and is
		// packed once at the end.
		int numCols = SWTUtilities.getNumberOfColumns(inspector);
		UIContainers container = new UIContainers(inspector, numCols);
		// Label column width in pixels. It starts at 110 and widens to the widest label of any
		// field not flagged HIDDEN, counting fields that are later skipped by name, so that all
		// rows line up.
		int width=110;
		//determine max label width
		for(FieldInfo info : layer.getFieldInfos()){
			String field = info.getField();
			if(!layer.getFieldInfo(field).contains(Flags.Flag.HIDDEN))
				width = Math.max(width,TextUtilities.getStringWidthInPixels(getLabel(field, layer), inspector));
		}
		
		boolean timeEnabled=true; // used for defining if time related fields (time, month, etc.) should be deactivated when sun position is input by user 
		boolean radiusEnabled=false;// used for defining if radius fields should be deactivated when radius is not entered manually
		
		for(FieldInfo info : layer.getFieldInfos()){
			String field = info.getField();
			
			if(layer instanceof CEEnvironmentLayer && (
					field.equals("Name") || 
					field.equals("Locked") || 
					field.equals("LayerColor") || 
					field.equals("Colored") || 
					(layer instanceof CELightLayer && field.equals("Visibility")))) 
				//CEEnvironmentLayer does not show certain states for layers
				continue;
			
			if(layer.getFieldInfo(field).contains(Flags.Flag.HIDDEN))
				// ignore hidden attributes
				continue;
			
			if(groups.containsKey(field)){
				// group fields according to groups information above
				String labelName=groups.get(field);
				Composite group = container.getMap().get(labelName);
				// A group is created on first use and cached under its title, so later fields with
				// the same title reuse it. Its three-column grid spans every inspector column.
				if(group == null){
					group = ObjectAdapterFactory.createGroup(container, inspector, labelName ,new Flags(Flags.Flag.GROUP_STYLE));
					group.setLayout(new GridLayout(3, false));
					group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, numCols, 1));
					container.getMap().put(labelName, group);
				}

					// Grouped rows are laid out in the group's three columns instead of the
					// inspector's column count.
					createInputField(group, field, layer, 3, width, callback);					
			}
			else {
				// all fields not contained in groups are created as a vertical list of label-input pairs
				createInputField(inspector, field, layer, numCols, width, callback);
			}
			
			//disable/enable time settings if sun position is directly entered by user  
			if(layer instanceof CELightLayer){
				// Initial states come from the adapter values when the inspector is built.
				// DIRECT_ANGLE_ENTRY clears timeEnabled, and MANUAL radius mode sets
				// radiusEnabled; both are compared by toString. A null value or an adapter that is
				// not an EnumAdapter keeps the defaults.
				if(field.equals("Sun position source")){
					Object lightSrcAdapter= layer.getFieldInfo("Sun position source").getAdapter();
					if(lightSrcAdapter instanceof EnumAdapter){
						Object value = ((EnumAdapter) lightSrcAdapter).get();
						if(value!= null)
							if(value.toString().equals(C3DLightState.SunPositionSource.DIRECT_ANGLE_ENTRY.toString()))
								timeEnabled=false;
					}
				}
				//enable radius setting if manual mode is selected
				if(field.equals("Radius mode")){
					Object radiusModeAdapter= layer.getFieldInfo("Radius mode").getAdapter();
					if(radiusModeAdapter instanceof EnumAdapter){
						Object value = ((EnumAdapter) radiusModeAdapter).get();
						if(value!= null)
							if(value.toString().equals(C3DLightState.SSAORadiusMode.MANUAL.toString()))
								radiusEnabled=true;
					}
				}
			}
		}
		
		if(layer instanceof CELightLayer){ 
			//apply some special GUI defaults to sun position group
			//computation of time, month etc. is disabled when sun angle entry is active
			refreshEnableStateLight(inspector.getChildren(),timeEnabled);
			// This runs only after every row exists, because both refreshes locate rows through
			// the inspector's current children.
			refreshEnableStateRadius(inspector.getChildren(),radiusEnabled);
		}
		
		// Holds the text of the last Label seen while scanning. Each Combo is matched to the label
		// that came before it, so rows must be ordered label first. The value carries over from
		// one group to the next.
		String label="";
		
		for(Control c: inspector.getChildren()){
			
			if(c instanceof Group){
				for(Control g: ((Group)c).getChildren()){
					
					if(g  instanceof Label){
						label=((Label)g).getText();
					}
					if(g instanceof Combo && label.equals("Sun position source")){
						// If user switches between time/date and direct sun position input, enable or disable time fields
						((Combo) g).addSelectionListener(new SelectionAdapter() {
							
							@Override
							public void widgetSelected(SelectionEvent e) {
								boolean timeEnabled=false;

								// The combo text goes through I18Ncaf.ti before it is compared
								// with the enum name. Only TIME_DATE enables the time rows; any
								// other choice enables the solar angle rows instead.
								if(I18Ncaf.ti(((Combo)e.getSource()).getText()).equals(C3DLightState.SunPositionSource.TIME_DATE.toString()))
									timeEnabled=true;
								refreshEnableStateLight(inspector.getChildren(),timeEnabled);
							}
							@Override
							public void widgetDefaultSelected(SelectionEvent e) {}
						});
						
					} else if(g instanceof Combo && label.equals("Radius mode")){
					// If user switches to manual radius input, enable radius fields
						((Combo) g).addSelectionListener(new SelectionAdapter() {
							
							@Override
							public void widgetSelected(SelectionEvent e) {
								boolean radiusEnabled=false;

								// Only MANUAL enables the radius row; every other mode disables
								// it.
								if(I18Ncaf.ti(((Combo)e.getSource()).getText()).equals(C3DLightState.SSAORadiusMode.MANUAL.toString()))
									radiusEnabled=true;
								refreshEnableStateRadius(inspector.getChildren(),radiusEnabled);
							}
							
							@Override
							public void widgetDefaultSelected(SelectionEvent e) {
							}

							
						});

					}
				}
			}
		}
		container.pack();
	}
		
	//disable/enable time setting when sun position source setting is changed
	public static void refreshEnableStateLight(Control[] children,boolean timeEnabled){
		
		// Assumes each group's children alternate label then input, so index i is a label and i+1
		// its input. A non-Label at i, or a missing partner at i+1, throws; the exception is
		// caught and printed and that pair is skipped. Only direct Group children of the given
		// array are searched.
		for(Control c: children){
			if(c instanceof Group){
				for(int i=0;i<((Group)c).getChildren().length;i+=2){
					try {
						refreshEnableStateLight(timeEnabled,(Label)((Group)c).getChildren()[i],((Group)c).getChildren()[i+1]);
					} catch (Throwable e) {
						e.printStackTrace();;
					}
				}
			}
		}
	}

	/**
	 * Time, Time Zone and Month follow timeEnabled, while the two solar angle rows get the
	 * opposite value, so the two ways of setting the sun are never editable together. Example:
	 * timeEnabled=false disables Month and enables Solar azimuth angle.
	 */
	private static void refreshEnableStateLight(boolean timeEnabled, Label currLabel,Control currInput){
		
		if(currLabel!=null && currLabel.getText().equals("Time")){
			currInput.setEnabled(timeEnabled);
			currLabel.setEnabled(timeEnabled);
		}
		else if(currLabel!=null && currLabel.getText().equals("Time Zone")){
			currInput.setEnabled(timeEnabled);
			currLabel.setEnabled(timeEnabled);
		}
		else if(currLabel!=null && currLabel.getText().equals("Month")){
			currInput.setEnabled(timeEnabled);
			currLabel.setEnabled(timeEnabled);
		}
		else if(currLabel!=null && currLabel.getText().equals("Solar elevation angle")){
			currInput.setEnabled(!timeEnabled);
			currLabel.setEnabled(!timeEnabled);			}
		else if(currLabel!=null && currLabel.getText().equals("Solar azimuth angle")){
			currInput.setEnabled(!timeEnabled);
			currLabel.setEnabled(!timeEnabled);
		}
	}
	//disable/enable radius setting when AO radius mode is changed
	public static void refreshEnableStateRadius(Control[] children,boolean radiusEnabled){
		
		// Uses the same pairwise walk as refreshEnableStateLight, and failures are caught and
		// printed in the same way.
		for(Control c: children){
			if(c instanceof Group){
				for(int i=0;i<((Group)c).getChildren().length;i+=2){
					try {
						refreshEnableStateRadius(radiusEnabled,(Label)((Group)c).getChildren()[i],((Group)c).getChildren()[i+1]);
					} catch (Throwable e) {
						e.printStackTrace();;
					}
				}
			}
		}
	}
	/**
	 * Only the Ambient occlusion radius row changes; the other rows in the walked groups keep
	 * their state.
	 */
	private static void refreshEnableStateRadius(boolean radiusEnabled, Label currLabel,Control currInput){
		
		if(currLabel!=null && currLabel.getText().equals("Ambient occlusion radius")){
			currInput.setEnabled(radiusEnabled);
			currLabel.setEnabled(radiusEnabled);
		}
	}

}
