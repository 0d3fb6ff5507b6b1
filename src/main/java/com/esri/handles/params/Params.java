/*
 * Holds the settings of one interactive handle, parses them from an annotation's key=value
 * parameters, and builds the matching handle object from them. createNew turns the annotation into
 * an array of key=value strings for setBehaviourParams. That method reads align=, axis= and slip=
 * itself and assigns other keys by reflection to the public field whose name matches. It then
 * fills in defaults that depend on type. Last, setAxisFrom turns the axis letters, an optional
 * minus and translate into scopePreTransform, so type and reference must be settled before it
 * runs. createFactory picks the handle class from type.
 */
package com.esri.handles.params;

import com.esri.handles.AHandleType;
import com.esri.handles.Activator;
import com.esri.handles.HandleTool;
import com.esri.handles.drag.DragHandleType;
import com.esri.handles.linear.LinearHandleType;
import com.esri.handles.rotate.RotHandleType;
import com.esri.handles.toggle.BooleanHandleType;
import com.esri.handles.toggle.ColorHandleType;
import com.esri.handles.toggle.EnumHandleType;
import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.BoolLiteral;
import com.esri.lang.cga.ast.ITypedNode;
import com.esri.prt.clients.ce.DerivationContext;
import com.procedural.cga.CGAAttributeRow;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.math.Matrix4x4;
import org.corebounce.math.Vector2Df;
import org.corebounce.math.Vector3Df;
import org.corebounce.util.EnumUtilities;

public class Params {

  ////////////////////
  // * Ingestion settings
  
  /** Attribute name for visual fields */
    
  @AdaptableField(name="Attribute Name",prefix="a0",flags=Flags.Flag.GUI_READONLY)
  public String attributeName;

  @AdaptableField(name="Scope/Shape Name",prefix="b0",flags=Flags.Flag.GUI_READONLY)
  public String shape;
  
  /**
   * Handle Types
   */
  public enum HandleType {
    Linear,
    Angular,
    Toggle,
    Selector,
    Color,
    Move
  }  
  
  /**
   * Chooses the class createFactory builds, and drives the type-dependent defaults applied at the
   * end of setBehaviourParams.
   */
  @AdaptableField(name="Handle Type",prefix="c0")
  public HandleType type=HandleType.Linear;
  
  public enum ExtensionLineType {
	Off,
    Silhouette,
    Scope,
    Fade
  }
  
  @AdaptableField(name="Arm Type",prefix="c1")
  public ExtensionLineType extensionLines=ExtensionLineType.Scope;

  public static final Axis[] DEFAULT_TOGGLE_AXES= new Axis[]{Axis.X,Axis.Z};
  public static final Axis[] DEFAULT_AXES=new Axis[]{Axis.Y};
  
  /**
   * The first entry is the primary axis that seeds scopePreTransform, and getThirdAxis picks an
   * axis missing from this array; setAxisFrom replaces it only when axis= names at least one
   * letter.
   */
  @AdaptableField(name="Axis",prefix="c2")
  public Axis[] axis = DEFAULT_AXES;

  public Vector3Df translate = new Vector3Df();  
  
  /**
   * canInvertAxis decides whether a minus in axis= mirrors the primary axis in setAxisFrom;
   * Radial, CylinderDiam and Sphere ignore it.
   */
  public enum Base {
    Origin(true),
    Edges(true),
    Center(true),
    Radial(false),
    CylinderDiam(false),
    Sphere(false);
    public boolean canInvertAxis;
    Base(boolean canInvertAxis) {
    	this.canInvertAxis=canInvertAxis;
    }
   };
   
  /**
   * Stays null until setBehaviourParams fills it from type when no parameter set it, and
   * setAxisFrom dereferences it, so it is non-null by then.
   */
  @AdaptableField(name="Arm Type",prefix="c3")
  public Base reference=null;

  /**
   * Where the handle actually starts.
   * Computed from pre transform and base (scope + reference).
   */
  public Matrix4x4 scopePreTransform=Matrix4x4.identity();

  // TODO: replace with value within Matrix4x4?
  public boolean isPrimaryAxisNegated=false;
  
  /**
   * isScreen is true for Inside and Screen and false only for Scope.
   */
  public enum OffsetType {
    Inside(true),
    Screen(true),
    Scope(false);
    public final boolean isScreen;
    
    OffsetType(boolean isScreen) {
      this.isScreen=isScreen;
    }
  }
  
  @AdaptableField(name="Offset Type",prefix="d0")
  public OffsetType slip=OffsetType.Scope;
  
  /**
   * alignDirX and alignDirY hold the unit screen direction from an align= compass word, with y
   * growing downward, and become the slip direction when no slip direction is given.
   */
  @AdaptableField(name="Screen Direction X Preference",tooltip="distance from left of screen",prefix="e0")
  public float alignDirX;

  @AdaptableField(name="Screen Direction Y Preference",tooltip="distance from top of screen",prefix="f0")
  public float alignDirY;
  
  @Deprecated
  @AdaptableField(name="Value Interval",prefix="g0")
  public float valueInterval=0;

  @AdaptableField(name="Min Handle Size (pix)",prefix="h0")
  public float minDisplaySize=0;

  public enum Repeat {
    Chain,
    None
  };
  
  @AdaptableField(name="Compute Multi Handle",prefix="i0")
  public Repeat repeat=Repeat.Chain;

  /**
   * isDiameter is true only for DiameterArrow.
   */
  public enum Terminator {
	Sphere(false),
    DoubleArrow(false),
    SingleArrow(false),
    Hemisphere(false),
    DiameterArrow(true),
    Ring(false);
    
    public boolean isDiameter;
    
    Terminator(boolean isDiameter){
    	this.isDiameter=isDiameter;
    }
  }
  
  @AdaptableField(name="Terminator",prefix="j0")
  public Terminator skin=Terminator.DoubleArrow;
  
  
  // * Interaction settings ////////////////////
  
  @AdaptableField(name="Offset Direction X",tooltip="prefered handle direction, left-right (screen space)",prefix="e0")
  public float slipDirX;

  /**
   * slipDirX and slipDirY come from the compass suffix of slip=, and a pair of exact zeros counts
   * as unset, see hasSlipDir.
   */
  @AdaptableField(name="Offset Direction Y",tooltip="prefered handle direction, top-bottom (screen space)",prefix="f0")
  public float slipDirY;
 
  ////////////////////
  // * Render settings

  public boolean occlusion=true;	// 	occlude NoDraw Faces

  public C3DColor color=null;

  /////////////////
  // * internal settings, no need to annotate for now
  public boolean strict = false; 	// disregard scope, or lack of attach point
  public boolean indirect=true;     	// modify underlying shape (must adjust all geometry with same attribute name)
  public boolean labels = true;     	// value dependent label ("slot") or static label ("repeat", "align")

  //////////////// default constructors
  
  public Params(Params params) {
	  // Copies only name, shape, type, color and the pre-transform, and every other field keeps
	  // its declared default; color refers to the same object as in params.
	  this.attributeName=params.attributeName;
	  this.shape=params.shape;
	  this.type=params.type;
	  this.color=params.color;
	  this.scopePreTransform=new Matrix4x4(params.scopePreTransform);
  }
  public Params() {
	  
  }

  // * Factories =============================================================================
  public AHandleType createFactory(HandleTool aHandleTool, CGAAttributeRow attrRow, DerivationContext context, double lineLength) throws Exception {
    // Every handle kind gets the same arguments, with the derivable object taken from the context.
    switch(this.type) {
      case Linear: return new LinearHandleType(attrRow,this,lineLength,aHandleTool,context.getDerivable());
      case Angular: return new RotHandleType(attrRow,this,lineLength,aHandleTool,context.getDerivable());
      case Toggle: return new BooleanHandleType(attrRow,this,lineLength,aHandleTool,context.getDerivable());
      case Selector: return new EnumHandleType(attrRow,this,lineLength,aHandleTool,context.getDerivable());
      case Color: return new ColorHandleType(attrRow,this,lineLength,aHandleTool,context.getDerivable());
      case Move: return new DragHandleType(attrRow,this,lineLength,aHandleTool,context.getDerivable());
    }
    throw new Exception("invalid type " + this.type);
  }
  
  //* Parse params, set defaults ==========================================================
 
  final static String alignKey = "align=";
  final static String axisKey = "axis=";
  final static String slipKey = "slip=";
  public void setBehaviourParams(String[] params) {
    // The axis text is held until after the loop because setAxisFrom needs type and reference
    // settled first.
    String axisParams = "";
	boolean slipParamFound = false;
    for (int i=0; i<params.length; i++) {
	  if (params[i].startsWith(alignKey)) {
	    String alignment = params[i].substring(alignKey.length());
  	    // align=inside only sets the offset type; any other value is read as a compass word such
  	    // as topleft, and an unrecognised word leaves alignDir unchanged.
  	    if (alignment.equals("inside")) {
		  this.slip=OffsetType.Inside;
	    } else {
          Vector2Df angle  = angleFromCompassDir(alignment);
          if (angle!=null) {  
            this.alignDirX=angle.c[0];
            this.alignDirY=angle.c[1];
          }
  	    }
	  } else if (params[i].startsWith(axisKey)) {
		axisParams = params[i].substring(axisKey.length());
  	  } else {
        // generic key=value assignment to public fields by name
        for (Field f : Params.class.getFields()) {
            String key = f.getName()+"=";
            if (params[i].toLowerCase().startsWith(key.toLowerCase())) try {
               String  val = params[i].substring(key.length());
               if (f.getType()==float.class) 
                     f.set(this,Float.parseFloat(val));
               else if (f.getType()==boolean.class) 
                     f.set(this,Boolean.parseBoolean(val));
        		 else if (f.getType() == String.class) 
        			 f.set(this, val);
                 else if (f.getType() == Matrix4x4.class) 
                	 f.set(this, toMatrix(val));
				 else if (f.getType() == Vector3Df.class) 
      			   f.set(this, parseVector(val));
                 else if (f.getType() == C3DColor.class)
                       f.set(this, new C3DColor(val));
                 else if (f.getType().isEnum()) {
                	 Enum<?> e = EnumUtilities.startsWithIgnoreCase(f.getType(), val);
                	 // A null result leaves the field at its current value.
                	 if (e != null) f.set(this, e);
                 }
            } catch (Throwable ex) {
             ex.printStackTrace();
           }
        }
		 // slip= goes through the generic pass and then through this step. For slip=screentopleft,
		 // Screen is matched and stripped, Scope does not match "topleft", and the compass step
		 // gives about (-0.707, -0.707). Text with no type name leaves slip as the generic pass
		 // set it and is read whole as a compass word.
		 if (params[i].startsWith(slipKey)) {
			 slipParamFound = true;
			 String slip = params[i].substring(slipKey.length()).toLowerCase();
			 for (OffsetType sType : OffsetType.values()) {
				String typeName = sType.toString().toLowerCase();
				if (slip.startsWith(typeName)) {
					slip = slip.substring(typeName.length());
					this.slip=sType;
				}
			}
		    Vector2Df angle = angleFromCompassDir(slip);
		    if (angle!=null) {	 
		      this.slipDirX=angle.c[0];
		      this.slipDirY=angle.c[1];
		    }
		}
      } 
    }
    // Angular handles get Inside unless a slip= other than Screen was given. Move handles always
    // get no extension lines, no repeat and Inside, overriding any parameters.
    if (this.type == HandleType.Angular) {
	  if (!slipParamFound || this.slip == Params.OffsetType.Screen) this.slip = Params.OffsetType.Inside;
	} else if (this.type == Params.HandleType.Move) {
		this.extensionLines = Params.ExtensionLineType.Off;
		this.repeat = Params.Repeat.None;
		this.slip = Params.OffsetType.Inside;
	}
    // Fills reference only when no parameter set it: Center for Toggle, Selector and Angular,
    // Origin for Move, Edges otherwise.
    if (this.reference == null) switch (this.type) {
    	case Toggle, Selector, Angular -> this.reference = Base.Center;
		case Move -> this.reference = Base.Origin;
    	default -> this.reference = Base.Edges;
    }
	// Runs after reference is defaulted because setAxisFrom reads reference.canInvertAxis, and
	// after translate= may have been parsed in the loop.
	this.setAxisFrom(axisParams, this.translate);
	// For example, align=right with no slip direction gives a slip direction of (1, 0).
	if (!hasSlipDir()) {
		slipDirX=alignDirX;
		slipDirY=alignDirY;
	}
    
    // Appends ^0 to a shape name with no ^, so "Lot" becomes "Lot^0"; names already containing ^
    // are left as they are.
    if (this.shape != null && !this.shape.contains("^")) this.shape += "^0";
  }

  private void setAxisFrom(String axisParams, Vector3Df translate) {
	boolean negated = false;
	List<Axis> axisList = new ArrayList<Axis>(); 
	// A minus anywhere marks the primary axis negated, and characters other than x, y and z are
	// ignored; "-yx" gives axis [Y, X], negated.
	if (!axisParams.isEmpty()) for (int i=0; i<axisParams.length(); i++) switch (axisParams.charAt(i)) {
	  case '-': 
		  negated = true; 
		  break;
	  case 'X','x','Y','y','Z','z':
		  axisList.add(EnumUtilities.nocaseValueOf(Axis.class, ""+axisParams.charAt(i)));
		  break;
	  default:
	}
	// Text without axis letters keeps the previous axis array.
	if (!axisList.isEmpty()) this.axis = axisList.toArray(new Axis[axisList.size()]);
	  
	// Starts over from the primary axis's matrix, so any scopePreTransform set earlier, including
	// one from the generic parameter pass, is replaced.
	this.scopePreTransform=new Matrix4x4(this.getPrimaryAxis().dir);

	// For reference kinds that cannot invert, the minus is ignored and isPrimaryAxisNegated stays
	// false.
	if ( negated && reference.canInvertAxis) { 
		this.isPrimaryAxisNegated = negated;
		
		// Angular handles negate index 2 of every row, which is the third column of the matrix.
		if (type==HandleType.Angular) {
			double[][] matrix = new double[4][4];
			this.scopePreTransform.toArray(matrix);
			for (int i = 0; i < 4; i++) {
				matrix[i][2]=-matrix[i][2];
			}
			this.scopePreTransform.setRowFirst(matrix);
		}else {
			// Other types build a mirror along the primary axis: the scale factors are 1 - 2*abs,
			// so for Y they are (1, -1, 1), with a translation of (0, -1, 0) on the same matrix,
			// which is then premultiplied into the pre-transform.
			double[] absAxis = this.getPrimaryAxis().abs;
			Matrix4x4 neg = Matrix4x4.identity();
			neg.scale((float)(1-2*absAxis[0]),(float)(1-2*absAxis[1]),(float)(1-2*absAxis[2]));
			neg.translate(-absAxis[0], -absAxis[1], -absAxis[2]);
			this.scopePreTransform.preMultiply(neg); 
		}
	}
	
	// translate is added to the translation column after any mirroring, so it is never negated.
	this.scopePreTransform.m03 +=	translate.c[0];
	this.scopePreTransform.m13 +=	translate.c[1];
	this.scopePreTransform.m23 +=	translate.c[2];
  }
  /**
   * Expects 16 comma-separated numbers in row-first order; a wrong count or any unparsable number
   * yields identity.
   */
  private static Matrix4x4 toMatrix(String matS) {
	String[] parts=matS.split(",");
	Matrix4x4 mat = Matrix4x4.identity();
	if (parts.length != 16) return mat;
	
	double[] m = new double[16];
	try {
		for (int i = 0; i < 16; i++) {
			m[i]= Double.parseDouble(parts[i]);
		}
	} catch (NumberFormatException e) {
		return mat;
	}

	mat.setRowFirst(m);
	return mat;
  }
  
  private static Vector3Df parseVector(String vecS) {
	  // Accepts x,y,z with optional braces, such as {1,0,2}. A wrong count returns a freshly
	  // constructed vector, and an unparsable component is logged and left as constructed while
	  // the others still parse.
	  String[] parts=vecS.replaceAll("[{}]","").split(",");
	  Vector3Df vec=new Vector3Df();
	  if (parts.length != 3) return vec;
	  for (int i=0;i<3;i++) {
		  try {
			  vec.c[i]=Float.parseFloat(parts[i]);
		  } catch (NumberFormatException e) {
			  com.esri.handles.Activator.getDefault().log.warning("Couldn't parse annotation "+parts[i]);
		  }
	  }
	  return vec;
  }
  
  //////////////////////////////
  // * align direction enums :)
  
  public Vector3Df getSlipDir() {
    // z is always 0 because the slip direction is a screen-space pair.
    return new Vector3Df(this.slipDirX,this.slipDirY,0);
  }
  
  public boolean hasSlipDir() {
	// Exact zeros in both count as no slip direction, and the fallback at the end of
	// setBehaviourParams relies on this.
	if (slipDirX == 0 && slipDirY == 0) return false;
	return true;  
  }
  
  public enum LR {Left,Right,None}
  public enum TB {Top,Bottom,None}
  // TODO: use enum nocase valuefrom method
  private static Vector2Df angleFromCompassDir(String s) {
    LR horizontal=LR.None;
    TB vertical=TB.None;
    String remain = s.toLowerCase();
    for (int i=0;i<2;i++) {
       if (remain.startsWith(TB.Top.name().toLowerCase())) {
         vertical=TB.Top;
         remain=remain.substring(TB.Top.name().length());
       }
       if (remain.startsWith(TB.Bottom.name().toLowerCase())) {
         vertical=TB.Bottom;
         remain=remain.substring(TB.Bottom.name().length());
       }
       if (remain.startsWith(LR.Left.name().toLowerCase())) {
         horizontal=LR.Left;
         remain=remain.substring(LR.Left.name().length());
       }
       if (remain.startsWith(LR.Right.name().toLowerCase())) {
         horizontal=LR.Right;
         remain=remain.substring(LR.Right.name().length());
       }
    }
    if (horizontal==LR.None && vertical == TB.None) return null;
    return setAnglePrefFrom(horizontal, vertical);
  }
  
  private static Vector2Df setAnglePrefFrom(LR LeftRight, TB TopBottom) {
	  // Diagonals are scaled by 1/sqrt(2) so every non-zero result has length 1, with x growing
	  // rightward and y downward; Left with Top gives (-0.707, -0.707).
	  float diagCorr = 1f/(float)Math.sqrt(2);
	  return LeftRight == LR.Left 
	    	? TopBottom == TB.Top ? new Vector2Df(-diagCorr, -diagCorr)
	    	: TopBottom == TB.Bottom ? new Vector2Df(-diagCorr, diagCorr)
		   	: new Vector2Df(-1f, 0f)
	    	: LeftRight == LR.Right
	    	? TopBottom == TB.Top ? new Vector2Df(diagCorr, -diagCorr)
	    	: TopBottom == TB.Bottom ? new Vector2Df(diagCorr, diagCorr)
		   	: new Vector2Df(1f, 0f)
	    	: TopBottom == TB.Top ? new Vector2Df(0f, -1f)
	    	: TopBottom == TB.Bottom ? new Vector2Df(0f, 1f)
	    	: new Vector2Df(0f, 0f);
  }
  
  /////////////////////////
  // initial creation
  // A single parameter is read as a space separated list of key=value pairs;
  // otherwise each parameter name is paired with its value as name=value.
  public static Params createNew(Annotation a,String handleAttr) {
    // A single parameter whose space-separated tokens all contain '=' is parsed as pairs, and
    // empty tokens from repeated spaces are tolerated. Otherwise each parameter value is paired
    // with its name.
    Params params = new Params();
    try {
     {
      if (a.getParamCount()==1) {
	    String paramStr = a.getParam(0).evalStr();
    	String[] pairs = paramStr.split(" ");
      	boolean wellformed=true;
      	for (String v: pairs) {
      	      	  if (!v.trim().isEmpty() && !v.contains("=")) wellformed=false;
      	}
      	if (wellformed) {
   	      params.setBehaviourParams(pairs);
	      return params;
      	}
      } else  if (a.getParamCount() != a.getParamNames().length) {
    	// This Error is caught by the Throwable handler below, so the caller gets a default Params
    	// and a log entry.
    	throw new Error("Number of parameter names must equal number of parameter values");
      }
      List<String> paramList = new ArrayList<String>();
      for(int pos=0;pos<a.getParamCount();pos++) {
    	  ITypedNode paramNode = a.getParam(pos);
    	  // A boolean literal is written from its value so the generic parser sees true or false;
    	  // other nodes use their toString.
    	  String val = paramNode instanceof BoolLiteral bl ? Boolean.toString(bl.value) : paramNode.toString();
    	  paramList.add(a.getParamNames()[pos]+"="+val);
      }
      params.setBehaviourParams(paramList.toArray(new String[paramList.size()]));      
    } 
    } catch (Throwable t) {
     // Any failure, including one inside setBehaviourParams, still returns params, possibly partly
     // filled.
     com.esri.handles.Activator.getDefault().log.severeNoDialog("Error parsing handle annotation for attribute '" + handleAttr+"'", null);
    }
    return params;
  }
    
  // first axis is primary, which is used for initial rotation
  public enum Axis {X(
		  new Matrix4x4(1,0,0,0,
		  				0,1,0,0,
		  				0,0,1,0,
		  				0,0,0,1),
  					new double[]{1,0,0}),
				   /**
				    * Each axis pairs a permutation matrix that seeds scopePreTransform with a unit
				    * vector used for mirroring; the matrix for X is the identity.
				    */
				   Y(
				  new Matrix4x4(0,0,1,0,
			  				1,0,0,0,
			  				0,1,0,0,
			  				0,0,0,1),
					new double[]{0,1,0}),
				   Z(
				  new Matrix4x4(0,1,0,0,
					  			0,0,1,0,
					  			1,0,0,0,
					  			0,0,0,1),
						new double[]{0,0,1})
	  ;

	  public Matrix4x4 dir;
	  public double[] abs;

	  Axis(Matrix4x4 dir, double[] abs) {
		  this.dir = dir;
		  this.abs = abs;
	  }
  }

  public Axis getPrimaryAxis() {
	  // Assumes axis is non-empty; setAxisFrom only ever replaces it with a non-empty array.
	  return this.axis[0];
  }

  public Axis getThirdAxis() {
	  // Picks the first axis in X, Y, Z order that is missing from axis, so [Y] gives X. When all
	  // three are listed the set is empty and Y is returned.
	  EnumSet<Axis> es = EnumSet.complementOf(EnumSet.of(this.axis[0],this.axis));
	  if (es.size()==0) return Axis.Y;	// FIXME: hack drag handle non axis?
	  return es.iterator().next();
  }
}
