package com.galvedor.server.push.engine;

import com.galvedor.XMLUtilities;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PushProps;
import com.galvedor.prop.push.PNSpoolerRoot;

import java.io.File;
import java.io.IOException;

import javax.xml.transform.TransformerException;

/**
 * Test helper: the push files read and written as the server shell's loadFile and saveFile do,
 * through a property factory with the built-in descriptors.
 */
final class PushFiles {

	private final PropFactory factory;

	PushFiles() throws IOException, PropException {
		factory = new PropFactory(1);
		factory.loadPropDefinitions();
	}

	PropCnr load(File file) throws IOException, PropException {
		return factory.loadPropTree(null, file, true);
	}

	void save(File file, PropCnr prop) throws IOException {
		try {
			XMLUtilities.saveXMLDocument(factory.createDocument(prop), file);
		} catch (TransformerException e) {
			throw new IOException(e);
		}
	}

	ServerPushKeys.Storage keys() {
		return new ServerPushKeys.Storage() {
			@Override
			public PushProps load(File file) throws IOException, PropException {
				return (PushProps) PushFiles.this.load(file);
			}

			@Override
			public void save(File file, PushProps props) throws IOException {
				PushFiles.this.save(file, props);
			}
		};
	}

	PushSpool.Storage spool() {
		return new PushSpool.Storage() {
			@Override
			public PNSpoolerRoot load(File file) throws IOException, PropException {
				return (PNSpoolerRoot) PushFiles.this.load(file);
			}

			@Override
			public void save(File file, PNSpoolerRoot root) throws IOException {
				PushFiles.this.save(file, root);
			}
		};
	}
}
