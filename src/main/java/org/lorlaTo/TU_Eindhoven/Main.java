/*
 * Runs a Monte Carlo estimate of the mean energy-transfer efficiency between two kinds of
 * membrane-anchored particles. main reads every parameter from one Swing dialog and precomputes
 * how far each tethered particle sits from its anchor, using the linker and particle sizes. For
 * each comma-separated particle count it calls initiate to scatter the particles, then simulate to
 * pair them and average the efficiency. All state lives in static fields shared by these methods
 * and by Particle, so particleList must be cleared before initiate, and simulate relies on the
 * constants set in main.
 */
package org.lorlaTo.TU_Eindhoven;

import java.awt.GridLayout;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.math3.special.Erf;

/**
 *
 * A simple simulation that can predict the R/(R+G) values of BRET
 * 
 * Results are written to the output file given in the parameter dialog
 */
public class Main {
	static Random rand = new Random();						//Used for the random linker geometry in the BRET calculation
	static double fieldSize;								//Size of the simulation square
	static double Rm; 										//Radius membrane protein
	/**
	 * forsterDist is the distance of half efficiency in the sixth-power formula; maxForsterDist is
	 * the largest in-plane distance at which two particles may be paired.
	 */
	static double forsterDist, maxForsterDist;
	/**
	 * Holds every placed particle; Particle's constructor adds itself here.
	 */
	static List<Particle> particleList = new ArrayList<Particle>();
	static int particleAmount, steps;
    /**
     * Spread and mean height of a tethered particle relative to its anchor, set once in main;
     * suffix 1 is computed from the first particle radius, suffix 2 from the second.
     */
    static double deviationxy1, deviationz1, meanZ1, deviationxy2, deviationz2, meanZ2;
	private static PrintWriter out;
	static Thread timer;
	/**
	 * Advanced by simulate and read by the progress thread.
	 */
	static int currentStep;
	
	public static void main(String[] args) throws IOException {
		JPanel panel = new JPanel(new GridLayout(0, 1));
		panel.add(new JLabel("Note: multiple amounts of particles can be simulated at once using a comma."));
		panel.add(new JLabel(""));
		JTextField particleSimulationSizeField = new JTextField("");
		JTextField particleDensityField = new JTextField("");
		JTextField MembraneProteinRadiusField = new JTextField("");
		JTextField LinkerLengthField = new JTextField("");
		JTextField tetheredParticleRadius1Field = new JTextField("");
		JTextField tetheredParticleRadius2Field = new JTextField("");
		JTextField linkerPersistenceLengthField = new JTextField("");
		JTextField forsterDistField = new JTextField("");
		JTextField maxForsterDistField = new JTextField("");
		JTextField simIterField = new JTextField("");
		JTextField fileField = new JTextField("");
		
		panel.add(new JLabel("Box Size (nm):"));
		panel.add(particleSimulationSizeField);
		panel.add(new JLabel("Amount of Particles:"));
		panel.add(particleDensityField);
		panel.add(new JLabel("Radius of Membrane Protein (nm):"));
		panel.add(MembraneProteinRadiusField);
		panel.add(new JLabel("Length of Linker (nm):"));
		panel.add(LinkerLengthField);
		panel.add(new JLabel("Radius of First Tethered Particle (nm)"));
		panel.add(tetheredParticleRadius1Field);
		panel.add(new JLabel("Radius of Second Tethered Particle (nm)"));
		panel.add(tetheredParticleRadius2Field);
		panel.add(new JLabel("Persistence Length of Linker (nm)"));
		panel.add(linkerPersistenceLengthField);
		panel.add(new JLabel("F\u00f6rster Distance (nm):"));
		panel.add(forsterDistField);
		panel.add(new JLabel("Max F\u00f6rster Distance (nm):"));
		panel.add(maxForsterDistField);
		panel.add(new JLabel("Iterations:"));
		panel.add(simIterField);
		panel.add(new JLabel("Output Field:"));
		panel.add(fileField);
		
		// Cancel or closing the dialog exits before any parsing; otherwise an empty or non-numeric
		// field makes valueOf throw.
		int result = JOptionPane.showConfirmDialog(null, panel, "Please fill in the parameters", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (result != JOptionPane.OK_OPTION) {
			System.exit(0);
		}
		fieldSize = Double.valueOf(particleSimulationSizeField.getText());
		// For example "10, 50" becomes {"10","50"}, and each entry gets its own simulation.
		String[] amounts = particleDensityField.getText().replaceAll(" ", "").split(",");   //Density and amounts of particles
		Rm = Double.valueOf(MembraneProteinRadiusField.getText());
        double L = Double.valueOf(LinkerLengthField.getText());
        double Rp1 = Double.valueOf(tetheredParticleRadius1Field.getText());
        double Rp2 = Double.valueOf(tetheredParticleRadius2Field.getText());
        double P = Double.valueOf(linkerPersistenceLengthField.getText());
        forsterDist = Double.valueOf(forsterDistField.getText());
        maxForsterDist = Double.valueOf(maxForsterDistField.getText());
        steps = Integer.valueOf(simIterField.getText());
		// The file is created or truncated before any run; each count writes "count," here and
		// simulate finishes that line with the mean.
		out = new PrintWriter(fileField.getText(), "UTF-8");  //Declare output file

		System.out.println("Box size: "+fieldSize+"nm");
		System.out.println("Radius of Membrane Protein: "+Rm+"nm");
        System.out.println("Length of Linker: "+L+"nm");
        System.out.println("Radius of First Tethered Particle: "+Rp1+"nm");
        System.out.println("Radius of Second Tethered Particle: "+Rp2+"nm");
        System.out.println("Persistence Length of Linker "+P+"nm");
        System.out.println("F\u00f6rster Distance "+forsterDist+"nm");
        System.out.println("Max F\u00f6rster Distance "+maxForsterDist+"nm");
        System.out.println("Iterations "+steps);

        //constants for position calculation from linker:
        double Nr = Rp1/Math.sqrt(P*L/3);
        double erfNr = Erf.erf(Nr);
        deviationxy1 = Math.sqrt(P*L/3*(2+4*Nr/(Math.sqrt(Math.PI)*erfNr)));
        deviationz1 = Math.sqrt(P*L/3*(2+4*Nr/(Math.sqrt(Math.PI)*erfNr)+Math.pow(Nr,2)));
        meanZ1 = Math.sqrt(L*P/3) * ((2*(1-Math.pow(Math.E,-Math.pow(Nr,2))))/(Math.sqrt(Math.PI)*erfNr)+Nr*((2-erfNr)/erfNr));
        // The same three quantities again for the second radius; Nr and erfNr are reused, so each
        // set must be finished before they are overwritten.
        Nr = Rp2/Math.sqrt(P*L/3);
        erfNr = Erf.erf(Nr);
        deviationxy2 = Math.sqrt(P*L/3*(2+4*Nr/(Math.sqrt(Math.PI)*erfNr)));
        deviationz2 = Math.sqrt(P*L/3*(2+4*Nr/(Math.sqrt(Math.PI)*erfNr)+Math.pow(Nr,2)));
        meanZ2 = Math.sqrt(L*P/3) * ((2*(1-Math.pow(Math.E,-Math.pow(Nr,2))))/(Math.sqrt(Math.PI)*erfNr)+Nr*((2-erfNr)/erfNr));
        //end

		for (String amount : amounts) {
			System.out.println("Starting Simulation with "+amount+" Particles");
			particleList.clear();							//Refresh the lists before the next trials are performed
			particleAmount = Integer.valueOf(amount);		//We perform the same simulation several times with different amounts of particles
			out.print(particleAmount+",");					//Write the value on the X axis as output. (example:  *5*, *10*, *100*, *500* ...)
			out.flush();									//Flush the output to the file
			// initiate alternates types starting with A, so n particles give ceil(n/2) of type A.
			initiate();
			simulate();
		}
		out.close();
	}

	/**
	 * Starts a background thread that prints percent progress every two seconds, e.g. currentStep
	 * 250 of 1000 prints 25.0%. It loops until simulate interrupts it with timer.interrupt; a
	 * new thread is started for each particle count.
	 */
	private static void planSched() {
		timer = new Thread(new Runnable() {
			@Override
			public void run() {
				while(true) {
					try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
					System.out.println(((float) currentStep / Main.steps) * 100.0f+"%");
				}
			}
		});
		timer.start();
	}

    /**
     * Runs steps rounds over a fixed layout; positions never change, so the pairing comes out the
     * same each round and only the random tether geometry varies. Each round first matches unlike
     * particles within maxForsterDist, then adds one efficiency term per paired type-A particle.
     */
    private static void simulate() {
        double totalBRET = 0;
        currentStep = 1;
        planSched();
        while ( currentStep <= steps) {
            // Working copy: matched particles are dropped from it while particleList itself is
            // left intact.
            List<Particle> interactionCheck = new ArrayList<Particle>();
            interactionCheck.addAll(particleList);
            //first simulate the particle connecting:
            boolean changed = true;
            // Greedy matching: a pair closer than an existing partnership breaks it, freeing the
            // old partner, and sets changed so another pass can look for a partner for the freed
            // particles.
            while (changed) {
                changed = false;
                int size = interactionCheck.size();
                for (int j = 0; j < size; j++) {
                    Particle A = interactionCheck.get(j);
                    for (int k = j + 1; k < size; k++) {
                        Particle B = interactionCheck.get(k);
                        // Only unlike types can pair, and the distance wraps across the square's
                        // edges.
                        if (A.getType() != B.getType()) {
                            double distance = distance(A.getX(), B.getX(), A.getY(), B.getY());
                            if (distance <= maxForsterDist) {
                                //change the BRET stats of these particles:
                                if (!A.BRET && !B.BRET) {
                                    A.distance = distance;
                                    B.distance = distance;
                                    A.BRETPartner = B;
                                    B.BRETPartner = A;
                                    A.BRET = true;
                                    B.BRET = true;
                                } else if (A.BRET && !B.BRET && distance < A.distance) {
                                    changed = true;
                                    A.BRETPartner.BRET = false;
                                    A.distance = distance;
                                    B.distance = distance;
                                    A.BRETPartner = B;
                                    B.BRETPartner = A;
                                    A.BRET = true;
                                    B.BRET = true;
                                } else if (!A.BRET && B.BRET && distance < B.distance) {
                                    changed = true;
                                    B.BRETPartner.BRET = false;
                                    A.distance = distance;
                                    B.distance = distance;
                                    A.BRETPartner = B;
                                    B.BRETPartner = A;
                                    A.BRET = true;
                                    B.BRET = true;
                                } else if (A.BRET && B.BRET && distance < A.distance && distance < B.distance) {
                                    changed = true;
                                    A.BRETPartner.BRET = false;
                                    B.BRETPartner.BRET = false;
                                    A.distance = distance;
                                    B.distance = distance;
                                    A.BRETPartner = B;
                                    B.BRETPartner = A;
                                    A.BRET = true;
                                    B.BRET = true;
                                }
                            }
                        }
                    }
                }
                // Removing backwards keeps the remaining indices valid; afterwards only unpaired
                // particles take part in the next pass, so the loop stops once a pass makes no
                // swap.
                for (int j = size-1; j >= 0; j--) {
                    if (interactionCheck.get(j).BRET) {
                        interactionCheck.remove(j);
                    }
                }
            }
            //Calculate BRET:
            for (Particle A : particleList) {
                // Reads and clears the flag so the next round starts unpaired; each pair is
                // counted once, through its non-B member.
                boolean paired = A.BRET;
                A.BRET = false;
                if (A.getType() != Particle.particleType.B && paired) {
                    //calculate distance: D(x)
                    double distance = A.distance;
                    //Select coordinates 1:
                    double degree = rand.nextDouble()*2*Math.PI;
                    // Each tether is placed by a random angle and a Gaussian radius (a negative
                    // radius just points the opposite way) plus a Gaussian height around its mean.
                    double r = rand.nextGaussian()*deviationxy1;
                    double x1 = Math.sin(degree) * r;
                    double y1 = Math.cos(degree) * r;
                    double z1 = rand.nextGaussian()*deviationz1 + meanZ1;
                    //Select coordinates 2:
                    degree = rand.nextDouble()*2*Math.PI;
                    r = rand.nextGaussian()*deviationxy2;
                    // The partner's anchor lies A.distance away along x, so only the relative
                    // placement of the two anchors matters.
                    double x2 = Math.sin(degree) * r + distance;
                    double y2 = Math.cos(degree) * r;
                    double z2 = rand.nextGaussian()*deviationz2 + meanZ2;
                    //calculate distance from coordinates:
                    distance = Math.sqrt(Math.pow(x1-x2,2)+Math.pow(y1-y2,2)+Math.pow(z1-z2,2));
                    //Energy transfer efficiency at this distance:
                    totalBRET+=1/(1+Math.pow(distance/forsterDist,6));
                }
            }
            currentStep++;
        }
        timer.interrupt();
        System.out.println("Done!");
        // Divides by the count of type-A particles, ceil(particleAmount/2), per step; e.g. 10 or 9
        // particles over 100 steps divide by 500.
        out.println(totalBRET/(Math.ceil(particleAmount/2.0)*steps));
        out.flush();
    }
	
	/**
	 * Minimum-image distance on a square that wraps at fieldSize: with fieldSize 100, x values of
	 * 5 and 95 differ by 10, not 90.
	 */
	static double distance(double X1, double X2, double Y1, double Y2){
			double xDiff = Math.abs(X1 - X2);
			if(xDiff > fieldSize/2){
				xDiff = fieldSize - xDiff;
			}
			double yDiff =  Math.abs(Y1 - Y2);
			if(yDiff > fieldSize/2){
				yDiff = fieldSize - yDiff;
			}
		return Math.sqrt(Math.pow(xDiff, 2)+Math.pow(yDiff, 2));
	}
	
	/**
	 * Each constructor places its particle and adds it to particleList, so the new objects need no
	 * reference here.
	 */
	private static void initiate() {
		for (int i = 0; i < particleAmount; i++) {
			if (i % 2 == 0) {
				new Particle(Particle.particleType.A);
			} else {
				new Particle(Particle.particleType.B);
			}
		}
	}
}
